package glass.relay.bridge.link

/** A mock factory that records every socket it was asked to open. */
class MockRelaySocketFactory : RelaySocketFactory {

    var openFails: Boolean = false
    val sockets: MutableList<MockRelaySocket> = mutableListOf()

    override fun open(url: String, auth: LinkAuth): RelaySocket {
        // This throws IllegalStateException before recording, so a failed open adds nothing to
        // sockets.
        if (openFails) error("mock factory: cannot open")
        return MockRelaySocket(url, auth).also { sockets.add(it) }
    }

    /** The most recently opened socket, or null. */
    val latest: MockRelaySocket? get() = sockets.lastOrNull()
}
