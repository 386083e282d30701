package glass.relay.bridge.conversation

/**
 * Chart config. [label] is optional; all other fields are required.
 */
data class ToolChart(
    val type: String,
    val x: String,
    val from: String,
    val to: String,
    val y: String,
    val summary: String,
    val label: String?,
    val format: ValueFormat,
)
