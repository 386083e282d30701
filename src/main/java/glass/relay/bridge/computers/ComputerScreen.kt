package glass.relay.bridge.computers

/** A connector's screen rows for [computer]. */
data class ComputerScreen(
    val computer: String,
    val rows: List<ComputerConnectorRow>,
    /** The host's own word on the condition, empty when there is none. */
    val why: String = "",
)
