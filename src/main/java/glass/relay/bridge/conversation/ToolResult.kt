package glass.relay.bridge.conversation

/** A named result of a tool: an expression and the format it is shown in. */
data class ToolResult(
    val id: String,
    val label: String,
    val expr: String,
    val format: ValueFormat,
)
