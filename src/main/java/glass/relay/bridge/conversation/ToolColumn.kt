package glass.relay.bridge.conversation

/** One column declaration. */
data class ToolColumn(
    val label: String,
    val text: String?,
    val expr: String?,
    val format: ValueFormat,
)
