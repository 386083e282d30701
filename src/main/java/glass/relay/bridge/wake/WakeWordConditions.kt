package glass.relay.bridge.wake

/** Inputs to [WakeWordPolicy.decide]. */
data class WakeWordConditions(
    /** The kill switch. */
    val enabled: Boolean = false,
    /** Whether a spotter can be built at all. */
    val enginePresent: Boolean = false,
    val connected: Boolean = false,
    val worn: Boolean = false,
    val consentAllowsCapture: Boolean = false,
    val voiceTurnOpen: Boolean = false,
    val answerPlaying: Boolean = false,
    val recording: Boolean = false,
    /** Non-null while setup is incomplete; its block turns the decision off. */
    val setupGap: WakeSetupGap? = null,
    val silent: Boolean = false,
    val promptPlaying: Boolean = false,
    val sessionInterrupted: Boolean = false,
)
