package glass.relay.bridge.people

import glass.relay.bridge.box.BoxDirectoryFault

/**
 * What a save attempt meant. The caller must be able to say which of these happened, because
 * [NoBoxYet] and [TakenByAnotherAccount] need different words.
 */
sealed class MobileNumberOutcome(val logName: String) {

    /** Saved. */
    data object Saved : MobileNumberOutcome("saved")

    /** The server rejected the number as not usable. */
    data class Invalid(val why: MobileNumber.Why) : MobileNumberOutcome("invalid")

    /** This account has no claimed box. Nothing to save yet. */
    data object NoBoxYet : MobileNumberOutcome("noBoxYet")

    /** Another account already carries this number. */
    data object TakenByAnotherAccount : MobileNumberOutcome("taken")

    /**
     * The server could not be reached, or answered something unexpected. [fault] says which, so the
     * prompt and the log can tell them apart.
     */
    data class Failed(val fault: BoxDirectoryFault) : MobileNumberOutcome("failed:${fault.logName}")

    companion object {
        /**
         * Read the body that `set_my_number` returns. Anything unrecognized is a failure.
         */
        fun reading(body: String): MobileNumberOutcome =
            when (body.trim().trim(*charArrayOf())) {
                "" -> Saved
                "no_box" -> NoBoxYet
                "taken" -> TakenByAnotherAccount
                "" -> Invalid(MobileNumber.Why.NOT_USABLE)
                else -> Failed(BoxDirectoryFault.ServiceDown)
            }
    }
}
