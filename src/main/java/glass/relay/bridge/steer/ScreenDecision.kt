package glass.relay.bridge.steer

/** The screen-reading gate's decision: a read in some state, or a refusal. */
sealed class ScreenDecision {
    /** Read the screen in this state. */
    data class Read(val state: SteerState) : ScreenDecision()

    /** Nothing leaves the tablet. */
    data class Refuse(val error: SteerError) : ScreenDecision()
}
