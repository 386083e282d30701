package glass.relay.bridge.wake

/**
 * One UI-free snapshot of wake state: the current decision, whether the mic is listening,
 * and the name of the engine in use, if any.
 */
data class WakeStatus(
    val decision: WakeWordDecision = WakeWordDecision.Off(WakeWordBlock.Disabled),
    val listening: Boolean = false,
    val engine: String? = null,
)
