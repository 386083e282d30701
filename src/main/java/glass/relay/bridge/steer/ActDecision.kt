package glass.relay.bridge.steer

/**
 * What to do next. A pure decision, testable without side effects.
 */
sealed class ActDecision {
    /** Point at a control, optionally with an error */
    data class Point(val entry: ScreenControls.Entry, val error: SteerError? = null) : ActDecision()
    /** Press a control */
    data class Press(val entry: ScreenControls.Entry) : ActDecision()
    /** Open a place */
    data class Open(val place: SteerPlace) : ActDecision()
    /** Notify about a place */
    data class Notify(val place: SteerPlace) : ActDecision()
    /** Refuse with an error, optionally naming the screen */
    data class Refuse(val error: SteerError, val screen: String? = null) : ActDecision()
}
