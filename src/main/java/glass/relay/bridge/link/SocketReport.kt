package glass.relay.bridge.link

/** Outcome of a socket connection attempt. */
data class SocketReport(
    /** Address family the connection landed on, or null if it never did. */
    val family: AddressFamily? = null,
    /** How many addresses were tried. */
    val tried: Int = 0,
    val error: String? = null,
)
