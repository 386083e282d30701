package glass.relay.bridge.work

/** Reads the state of a message or booking draft. */
object WorkDraft {
    fun isDraft(output: WorkOutput?): Boolean =
        output?.kind == "message" || output?.kind == "booking"

    /** A draft that is pending and not yet settled. */
    fun isPending(output: WorkOutput?): Boolean =
        output != null && isDraft(output) && output.pending == true && output.settled == null

    /**
     * The draft card's line once the draft is pending and has been seen;
     * null otherwise.
     */
    fun line(output: WorkOutput?): WorkText? {
        // Settled, unseen or unpending drafts show no card line.
        if (output == null || !isPending(output) || output.seen != true) return null
        if (output.kind == "booking") return WorkText.NotBookedYet
        // With no open message, the card says NotSentYet instead of the no-recipient line.
        val message = output.open?.message ?: return WorkText.NotSentYet
        val to = message.to.orEmpty()
        // A recipient counts only when WorkWords.words gives non-null for it; an empty or missing
        // list means no recipient.
        return if (to.any { WorkWords.words(it) != null }) WorkText.NotSentYet
        else WorkText.NotSentNoRecipient
    }

    /** Words for the reason the draft was settled. */
    fun settledLine(output: WorkOutput?): String? =
        WorkWords.words(output?.settled?.reason)

    /** The action that settles the given output. */
    fun settle(output: String): WorkAct = WorkAct(
        "output.settle",
        "phone",
        output = output,
    )
}
