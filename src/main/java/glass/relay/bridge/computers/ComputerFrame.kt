package glass.relay.bridge.computers

/**
 * Frame types for the computer surface exchanged with the relay.
 */
object ComputerFrame {
    /**
     * Only LIST is handled by ComputerBook.apply; other types leave it unchanged.
     */
    const val LIST = "computer.list"
    const val CONNECTOR_LIST = "connector.list"
    const val CONNECTOR_COMMAND = "connector.command"
    const val COMMAND = "computer.command"
}
