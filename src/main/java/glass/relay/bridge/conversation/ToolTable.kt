package glass.relay.bridge.conversation

/** A table: labelled columns of data. */
data class ToolTable(val x: String, val from: String, val to: String, val columns: List<ToolColumn>)
