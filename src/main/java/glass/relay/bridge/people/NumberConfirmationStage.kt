package glass.relay.bridge.people

/** Where the sheet confirming a proposed number stands. */
sealed class NumberConfirmationStage {
    /** The question is on screen. */
    data object Asking : NumberConfirmationStage()

    /** The save is on its way. */
    data object Saving : NumberConfirmationStage()

    data object Saved : NumberConfirmationStage()

    /** The save came back with [outcome], which is not a save. */
    data class Refused(val outcome: MobileNumberOutcome) : NumberConfirmationStage()

    companion object {
        /** The stage a finished save leads to. */
        fun after(outcome: MobileNumberOutcome): NumberConfirmationStage =
            if (outcome == MobileNumberOutcome.Saved) Saved else Refused(outcome)
    }
}
