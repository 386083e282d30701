package glass.relay.bridge.wake

/**
 * What the user has said yes to during one enrolment.
 */
data class EnrolmentConsent(
    val makeWakeWord: Boolean = false,
    val keepVoiceprint: Boolean = false,
)
