package glass.relay.bridge.finance

/**
 * Where an action stands between the moment it was asked for and the moment
 * it is actually done.
 *
 * @property pill The tone a row should show beside the action: "working"
 *   (approved, running), "on" (done), "off" (everything else), or null for
 *   an open action.
 * @property isUnfinished Whether this needs the user's attention right now.
 */
sealed interface FinanceActionState {
    data object Open : FinanceActionState

    data object Approved : FinanceActionState

    data object Running : FinanceActionState

    data object Done : FinanceActionState

    data object CouldNotConfirm : FinanceActionState

    data object Failed : FinanceActionState

    data object NeedsYou : FinanceActionState

    data object Dismissed : FinanceActionState

    data object Expired : FinanceActionState

    data class Other(val word: String) : FinanceActionState

    /**
     * An Other word gets Off like the ended states, so an unknown word never shows as working.
     */
    val pill: FinanceStatePill?
        get() = when (this) {
            is Open -> null
            is Approved, is Running -> FinanceStatePill.Working
            is Done -> FinanceStatePill.On
            is CouldNotConfirm, is Failed, is Dismissed, is Expired, is NeedsYou -> FinanceStatePill.Off
            is Other -> FinanceStatePill.Off
        }

    /**
     * Approved and Running are left out because they move on without the user, and Dismissed and
     * Expired have ended.
     */
    val isUnfinished: Boolean
        get() = this is NeedsYou || this is CouldNotConfirm || this is Failed

    companion object {
        /**
         * Read a backend state word into an action state. Unknown words are
         * kept rather than flattened.
         */
        fun read(word: String?): FinanceActionState {
            // A word that reads as nothing becomes the empty string, which lands on Open below.
            val s = FinanceFormat.word(word) ?: ""
            // Other keeps the formatted word, not the raw input, and confirmed or verified count
            // as plain Done.
            return when (s) {
                "draft", "proposed", "suggested", "pending", "waiting", "open", "drafted", "" -> Open
                "accepted", "queued", "approved" -> Approved
                "running", "started", "executing", "inprogress", "working" -> Running
                "needsyou", "needsperson", "captcha", "mfa", "handedback", "blocked" -> NeedsYou
                "done", "success", "completed", "complete", "succeeded" -> Done
                "confirmed", "verified" -> Done
                "couldnotconfirm", "unconfirmed", "notconfirmed", "unverified" -> CouldNotConfirm
                "error", "failed", "didnotwork" -> Failed
                "dismissed", "rejected", "canceled", "cancelled", "declined", "refused" -> Dismissed
                "expired" -> Expired
                else -> Other(s)
            }
        }
    }
}
