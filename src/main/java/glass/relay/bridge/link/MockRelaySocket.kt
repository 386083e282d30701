package glass.relay.bridge.link

import java.util.concurrent.CopyOnWriteArrayList

/**
 * A mock socket that records what was sent and lets a test play the other end:
 * [open], [receive], [drop] and [fail] deliver the events a real socket would.
 */
class MockRelaySocket(val url: String, val auth: LinkAuth) : RelaySocket {

    var events: RelaySocket.Events? = null
        private set

    /** Every text frame sent, in order. */
    val sent: MutableList<String> = CopyOnWriteArrayList()

    /** The pings not yet answered, oldest first. */
    val pings: MutableList<(Boolean) -> Unit> = CopyOnWriteArrayList()

    /** The code and reason this side closed with, or null. */
    var closed: Pair<Int, String>? = null
        private set

    var isOpen: Boolean = false
        private set

    /** Makes every send and ping throw, as a dying socket does. */
    var sendFails: Boolean = false

    override var waiting: Int = 0

    override fun listen(events: RelaySocket.Events) {
        this.events = events
    }

    override fun send(text: String) {
        if (sendFails || !isOpen || closed != null) throw WebSocketProtocol.ProtocolException("mock socket: not open")
        sent.add(text)
    }

    override fun close(code: Int, reason: String) {
        if (closed == null) closed = code to reason
        isOpen = false
    }

    override fun ping(answer: (fresh: Boolean) -> Unit) {
        if (sendFails || !isOpen) throw WebSocketProtocol.ProtocolException("mock socket: not open")
        pings.add(answer)
    }

    /** The other end accepted the socket. */
    fun open() {
        isOpen = true
        events?.onOpen()
    }

    /** The other end sent [text]. */
    fun receive(text: String) {
        events?.onMessage(text)
    }

    /** Answers the oldest ping. */
    fun pong() {
        if (pings.isNotEmpty()) pings.removeAt(0)(true)
    }

    /** The other end closed the socket. */
    fun drop(code: Int, reason: String) {
        isOpen = false
        events?.onClose(code, reason)
    }

    /** The socket failed. */
    fun fail(error: Throwable) {
        events?.onError(error)
    }
}
