package glass.relay.bridge.link

import org.json.JSONException

/**
 * The one seam between the link and the network.
 */
interface RelaySocket {
    /**
     * Callbacks for one socket, delivered once listen is called.
     */
    interface Events {
        @Throws(JSONException::class)
        fun onOpen()
        fun onMessage(text: String)

        /**
         * The code and reason come from the closing side.
         */
        fun onClose(code: Int, reason: String)
        fun onError(error: Throwable)
    }

    /** Start delivering this socket's events to [events]. */
    fun listen(events: Events)

    /** Send a text frame. */
    @Throws(WebSocketProtocol.ProtocolException::class)
    fun send(text: String)

    /**
     * Unlike send and ping, close declares no ProtocolException.
     */
    fun close(code: Int, reason: String)

    /** Ping the other end and hear whether it answered. */
    @Throws(WebSocketProtocol.ProtocolException::class)
    fun ping(answer: (fresh: Boolean) -> Unit)

    /** A report on this socket, or null where it has none to give. */
    val report: SocketReport? get() = null

    /** How much is waiting to be sent; zero where the socket cannot tell. */
    val waiting: Int get() = 0
}
