package glass.relay.bridge.box

/**
 * Why a box claim failed. [logName] names the fault in logs, [resourceName] names its
 * user-facing text, and [isTransient] tells whether another try may succeed.
 */
sealed class BoxClaimFault(
    val logName: String,
    val resourceName: String,
    val isTransient: Boolean,
) {
    /** The session ended while claiming. */
    data object SessionEnded : BoxClaimFault("sessionEnded", "box_signed_out", false)

    /** The box does not know the claim request. */
    data object TooOld : BoxClaimFault("tooOld", "claim_too_old", false)

    /** The box refused without saying why. */
    data object Unreadable : BoxClaimFault("unreadable", "box_our_side", false)

    /**
     * The box could not be reached. The fault is transient, so another try may succeed.
     */
    data object Unreachable : BoxClaimFault("unreachable", "claim_unreachable", true)

    /** No answer arrived in time. */
    data object TimedOut : BoxClaimFault("timedOut", "box_too_long", true)

    /** The box refused the claim; [said] carries its own words, which stay out of [toString]. */
    data class Refused(val said: String) : BoxClaimFault("refused", "claim_refused", true) {
        /**
         * This keeps the box's words out of logs and string templates, while equality still
         * compares said.
         */
        override fun toString(): String = "Refused"
    }

    /** The answer named a box other than the one dialled. */
    data object WrongBox : BoxClaimFault("wrongBox", "box_our_side", false)

    /** The answer carried no token. */
    data object NoToken : BoxClaimFault("noToken", "box_our_side", false)
}
