package glass.relay.bridge.link

/**
 * Opens the socket a link speaks over.
 */
fun interface RelaySocketFactory {
    /**
     * Returns the socket for this url, opened with the given auth.
     */
    fun open(url: String, auth: LinkAuth): RelaySocket
}
