package glass.relay.bridge.capture

/** How one recognition turn ended. */
sealed class Outcome {
    /** Words were heard; empty when the turn ended with nothing said. */
    data class Heard(val text: String) : Outcome()

    /** The recogniser could not listen; [reason] says why, for the log. */
    data class Unavailable(val reason: String) : Outcome()

    /** The turn was called off before it ended. */
    data object Cancelled : Outcome()
}
