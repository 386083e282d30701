/*
 * Multiplexes requests, each with a method, path, headers and body, over one relay socket. start
 * assigns an id, registers the caller's sink, and writes or queues a request frame. receive routes
 * each reply frame back to its sink by id, and end fails every outstanding sink exactly once. The
 * shared state sits under one lock, while socket writes and sink callbacks run outside it.
 */
package glass.relay.bridge.door

import glass.relay.bridge.link.RelaySocket

/**
 * One tunnel socket multiplexing requests to one box, framed with [TunnelWire].
 *
 * Submissions made before the socket reports open queue and flush on open, so a send
 * racing the link coming up is delivered, never dropped.
 */
class BoxTunnel(private val socket: RelaySocket) : BoxCarrier {

    companion object {
        /**
         * Queued entries count too. With 32 pending, the 33rd start fails its sink with Crowded
         * and returns an empty id.
         */
        const val MAX_IN_FLIGHT = 32
        const val SOCKET_PROTOCOL = "console.v1"
    }

    private val lock = Any()
    private var counter = 0
    /**
     * Keys are the decimal ids "1", "2" and so on from counter. An entry leaves on cancel, on an
     * end or error reply, or when the tunnel ends.
     */
    private val pending = HashMap<String, TunnelSink>()
    private var opened = false
    private val queued = ArrayList<String>()
    /**
     * Set only by the first end call. Every later start is refused with this same failure.
     */
    private var ending: DoorFailure? = null

    private var started = false

    /**
     * Starts listening on the socket, routing its events into this tunnel; a socket
     * error or close fails every pending submission. Idempotent.
     */
    fun open() {
        synchronized(lock) {
            if (started) return
            started = true
        }
        socket.listen(object : glass.relay.bridge.link.RelaySocket.Events {
            override fun onOpen() = socketOpened()
            override fun onMessage(text: String) = receive(text)
            override fun onError(error: Throwable) = end(DoorFailure.Ended(error.message ?: ""))
            override fun onClose(code: Int, reason: String) = end(DoorFailure.reading(reason))
        })
    }

    /** Requests submitted and not yet ended. */
    val inFlight: Int get() = synchronized(lock) { pending.size }

    override val failure: DoorFailure? get() = synchronized(lock) { ending }

    override fun start(
        method: String,
        path: String,
        headers: Map<String, String>,
        body: ByteArray?,
        sink: TunnelSink,
    ): String {
        val frame: String
        val refusal: DoorFailure?
        val id: String
        synchronized(lock) {
            val dead = ending
            if (dead != null) {
                // Refused submissions get an empty id, which cancel ignores.
                refusal = dead; id = ""; frame = ""
            } else if (pending.size >= MAX_IN_FLIGHT) {
                refusal = DoorFailure.Crowded; id = ""; frame = ""
            } else {
                id = (++counter).toString()
                frame = TunnelWire.request(id, method, path, headers, body)
                pending[id] = sink
                refusal = null
                // The frame is written later by socketOpened, not here.
                if (!opened) { queued.add(frame); return id }
            }
        }
        if (refusal != null) {
            sink.onFailure(refusal)
            return ""
        }
        // If this write fails, the tunnel ends and this sink fails too, yet the id is still
        // returned.
        write(frame)
        return id
    }

    override fun cancel(id: String) {
        if (id.isEmpty()) return
        val notify: Boolean
        synchronized(lock) {
            if (pending.remove(id) == null) return
            // A request still queued is dropped so it never reaches the box. A cancel frame is
            // sent only once the request could have been written.
            queued.removeAll { TunnelWire.idOf(it) == id }
            notify = ending == null && opened
        }
        if (notify) write(TunnelWire.cancel(id))
    }

    override fun close() {
        socket.close(1000, "done")
        // If the socket's close event already ended the tunnel, that earlier failure is kept.
        end(DoorFailure.Ended(""))
    }

    private fun socketOpened() {
        val flush: List<String>
        synchronized(lock) {
            opened = true
            flush = ArrayList(queued)
            queued.clear()
        }
        // Flushing stops at the first failed write, because end has already failed every pending
        // sink.
        for (frame in flush) if (!write(frame)) return
    }

    private fun write(frame: String): Boolean = try {
        socket.send(frame)
        true
    } catch (e: Exception) {
        // A failed send ends the tunnel, failing every pending submission.
        end(DoorFailure.Ended(e.message ?: ""))
        false
    }

    private fun receive(text: String) {
        val reply = TunnelWire.reply(text) ?: return
        if (reply.id.isEmpty()) return
        val sink: TunnelSink?
        synchronized(lock) {
            sink = pending[reply.id]
            // head and body replies keep the entry so later frames still route. end and error
            // remove it, so a late frame for that id is dropped.
            if (reply.kind == "end" || reply.kind == "error") pending.remove(reply.id)
        }
        val target = sink ?: return
        when (reply.kind) {
            "head" -> target.onHead(reply.status, reply.headers)
            "body" -> if (reply.payload.isNotEmpty()) target.onBody(reply.payload)
            "end" -> target.onEnd()
            "error" -> target.onFailure(DoorFailure.Refused(reply.message))
        }
    }

    private fun end(failure: DoorFailure) {
        val orphans: List<TunnelSink>
        synchronized(lock) {
            if (ending != null) return
            ending = failure
            queued.clear()
            orphans = ArrayList(pending.values)
            pending.clear()
        }
        // The pending map is cleared before any sink is failed, so a callback that re-enters the
        // tunnel sees it already ended.
        for (sink in orphans) sink.onFailure(failure)
    }
}
