package glass.relay.bridge.goals

/**
 * A prior adjustment: its date and text.
 */
data class LoopAdjustmentRef(
    val date: String,
    val text: String,
)
