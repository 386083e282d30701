package glass.relay.bridge.meet

/**
 * How a meet chapter ends, and which proofs back which offers.
 */
internal object MeetLife {

    const val MOVED_ON = "moved on"

    /**
     * Whether this chapter is one of the life chapters (calendar, finance, fitness, people).
     */
    fun isLife(chapter: MeetChapter) = when (chapter) {
        // The `when` has no else branch, so a new MeetChapter fails to compile until it is placed
        // on one side here.
        MeetChapter.FINANCE, MeetChapter.FITNESS, MeetChapter.CALENDAR, MeetChapter.PEOPLE -> true
        MeetChapter.HELLO, MeetChapter.PROGRESS, MeetChapter.GLASSES, MeetChapter.EARBUDS,
        MeetChapter.STOP, MeetChapter.KNOW,
        MeetChapter.CALLS, MeetChapter.EMAIL,
        MeetChapter.TIMEBACK, MeetChapter.APPS, MeetChapter.WORK, MeetChapter.SMARTER, MeetChapter.AGENTS,
        MeetChapter.VIDEO,
        MeetChapter.PLAY -> false
    }

    /**
     * Whether Box's `quiet` reason is a preflight or recovery failure.
     */
    fun quietEnd(reason: String?): Boolean =
        reason?.trim()?.let { it.startsWith("preflight:") || it.startsWith("recovery:") } ?: false

    /**
     * The outcome Box ended the chapter with wins; otherwise DONE when the chapter landed, else
     * SKIPPED. `declined` does not change the result.
     */
    fun outcome(declined: Boolean, landed: Boolean, boxEnded: MeetOutcome?): MeetOutcome =
        boxEnded ?: if (landed) MeetOutcome.DONE else MeetOutcome.SKIPPED

    /**
     * The outcome of a chapter, counting it as landed when any proof names it.
     */
    fun outcome(
        chapter: MeetChapter,
        declined: Boolean,
        proofs: List<MeetProof>,
        boxEnded: MeetOutcome?,
    ): MeetOutcome = outcome(declined, achieved(chapter, null, proofs), boxEnded)

    /**
     * A chapter is achieved when Box ended it DONE or any proof names it.
     */
    fun achieved(chapter: MeetChapter, boxEnded: MeetOutcome?, proofs: List<MeetProof>): Boolean =
        boxEnded == MeetOutcome.DONE || proofs.any { it.chapter == chapter }

    /**
     * The key an offer is tracked by: its proposal's id, or else the offer's own id.
     */
    fun key(offer: MeetOffer): String = offer.proposal?.id ?: offer.id

    /**
     * Whether a proof names this offer, by the offer's id or its proposal's id. A proof that names
     * no proposal proves nothing.
     */
    fun proves(proof: MeetProof, offer: MeetOffer): Boolean {
        // Without this early return, a null proposal would equal an offer's missing proposal id
        // and prove that offer.
        val named = proof.proposal ?: return false
        return named == offer.id || named == offer.proposal?.id
    }

    /**
     * The most recent proof for this offer, or null.
     */
    fun proof(offer: MeetOffer, proofs: List<MeetProof>): MeetProof? =
        proofs.lastOrNull { proves(it, offer) }

    /**
     * The most recent proof that proves none of the offers, or null.
     */
    fun loose(proofs: List<MeetProof>, offers: List<MeetOffer>): MeetProof? =
        proofs.lastOrNull { proof -> offers.none { proves(proof, it) } }

}
