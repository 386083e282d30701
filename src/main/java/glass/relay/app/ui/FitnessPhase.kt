package glass.relay.app.ui

/** Phases of a fitness request on screen. */
sealed class FitnessPhase {
    /** Still editing. */
    data object Editing : FitnessPhase()

    /** The request is in flight. */
    data object Working : FitnessPhase()

    /** The request finished. */
    data object Done : FitnessPhase()

    /** The request failed; [sentence] is the line to show. */
    data class Failed(val sentence: String) : FitnessPhase()
}
