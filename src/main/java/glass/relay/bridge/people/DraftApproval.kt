package glass.relay.bridge.people

/**
 * Pure approval gate, kept separate so it can be tested on its own.
 */
object DraftApproval {

    /** True when subject/body differ from the draft's last-known values. */
    fun hasUnsentEdit(draft: Draft, subject: String, body: String): Boolean =
        subject != draft.subject || body != draft.body

    /**
     * Whether the draft may be approved: it must be ready, carry a digest, have no unsent edit
     * and no edit in flight, and its reply window (if it has one) must be open.
     */
    fun canApprove(draft: Draft, subject: String, body: String, editInFlight: Boolean, now: Long): Boolean {
        // The approval echoes the digest of the last-known body, so an unsaved or in-flight edit
        // would approve text other than what is shown.
        if (!draft.isReady || draft.bodySha256.isEmpty() || hasUnsentEdit(draft, subject, body) || editInFlight) return false
        // Only a DM draft has a window; any other channel passes.
        return draft.window(now)?.isOpen ?: true
    }
}
