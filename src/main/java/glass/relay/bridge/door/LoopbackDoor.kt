package glass.relay.bridge.door

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * The box's door as a local HTTP/1.1 server, for WebViews and players that can only be given a
 * url. It listens on the loopback address; a request carrying this door's secret is forwarded
 * over the [carrier] with the box token, and the answer streams back chunked as it arrives.
 */
class LoopbackDoor(
    private val carrier: BoxCarrier,
    private val token: String,
    /** The most body bytes held between the carrier and a slow tab before the answer is cut. */
    val maxBuffered: Long = MAX_BUFFERED,
    /** How long a tab waits for each next piece of the answer. */
    private val answerMs: Long = 60_000,
    private val log: (String) -> Unit = {},
) {
    /** One piece of an answer, as the carrier hands it over. */
    sealed class Event {
        data class Head(val status: Int, val headers: Map<String, String>) : Event()
        class Body(val bytes: ByteArray) : Event()
        object End : Event()
        data class Fail(val failure: DoorFailure) : Event()
    }

    private val secret = LoopbackHttp.newSecret()
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())

    @Volatile private var closed = false

    val isOpen: Boolean get() = !closed && !server.isClosed

    init {
        Thread(::accept, "relay-door-loopback").apply { isDaemon = true }.start()
    }

    /** The url a tab opens for [remote], a path on the box; null once this door is closed. */
    fun url(remote: String): String? {
        if (!isOpen) return null
        return "http://127.0.0.1:${server.localPort}${LoopbackHttp.target(remote, secret)}"
    }

    fun close() {
        closed = true
        try {
            server.close()
        } catch (_: IOException) {
        }
    }

    private fun accept() {
        while (!closed) {
            val client = try {
                server.accept()
            } catch (e: IOException) {
                break
            }
            Thread({ serve(client) }, "relay-door-tab").apply { isDaemon = true }.start()
        }
    }

    private fun serve(client: Socket) = client.use {
        val out = client.getOutputStream()
        try {
            val head = readHead(client.getInputStream())
            val request = head?.let(LoopbackHttp::request)
            when {
                request == null -> out.write(LoopbackHttp.refusal(400, "The request could not be read."))
                !LoopbackHttp.carries(secret, request) -> out.write(LoopbackHttp.refusal(403, "This door is not yours."))
                request.method != "GET" && request.method != "HEAD" ->
                    out.write(LoopbackHttp.refusal(405, "Only GET and HEAD go through this door."))
                else -> forward(request, out)
            }
            out.flush()
        } catch (e: IOException) {
            log("door: a tab went away: ${e.message}")
        }
    }

    private fun forward(request: LoopbackHttp.Request, out: OutputStream) {
        val headers = LinkedHashMap<String, String>()
        headers["Authorization"] = "Bearer $token"
        request.headers["range"]?.let { headers["Range"] = it }
        val events = LinkedBlockingQueue<Event>()
        val buffered = AtomicLong()
        val sink = LoopbackDoorRelaySink(events, AtomicBoolean(false), buffered, this)
        val id = carrier.start(request.method, LoopbackHttp.forwarded(request.target), headers, null, sink)
        val body = request.method != "HEAD"
        var started = false
        try {
            while (true) {
                val event = events.poll(answerMs, TimeUnit.MILLISECONDS)
                when (event) {
                    null -> {
                        carrier.cancel(id)
                        if (!started) out.write(LoopbackHttp.refusal(504, DoorFailure.TimedOut.logLine))
                        return
                    }
                    is Event.Head -> {
                        val kept = event.headers.filterKeys { it.lowercase() !in HOP_BY_HOP }
                        out.write(LoopbackHttp.head(event.status, kept, chunked = body))
                        started = true
                    }
                    is Event.Body -> {
                        buffered.addAndGet(-event.bytes.size.toLong())
                        if (body) out.write(LoopbackHttp.chunk(event.bytes))
                    }
                    Event.End -> {
                        if (!started) out.write(LoopbackHttp.head(502, emptyMap(), chunked = body))
                        if (body) out.write(LoopbackHttp.LAST_CHUNK)
                        return
                    }
                    is Event.Fail -> {
                        carrier.cancel(id)
                        // Once the head is out, a cut connection is the only way left to say it failed.
                        if (!started) out.write(LoopbackHttp.refusal(statusOf(event.failure), event.failure.logLine))
                        return
                    }
                }
                out.flush()
            }
        } catch (e: IOException) {
            carrier.cancel(id)
            throw e
        } catch (e: InterruptedException) {
            carrier.cancel(id)
        }
    }

    /** The request head, up to the blank line, or null when it is too long or never ends. */
    private fun readHead(input: InputStream): String? {
        val bytes = java.io.ByteArrayOutputStream()
        var last4 = 0
        while (bytes.size() < LoopbackHttp.MAX_HEAD_BYTES) {
            val b = input.read()
            if (b < 0) return null
            bytes.write(b)
            last4 = (last4 shl 8) or b
            if (last4 == CRLF_CRLF || (last4 and 0xFFFF) == LF_LF) {
                return bytes.toString(Charsets.UTF_8.name()).trimEnd('\r', '\n')
            }
        }
        return null
    }

    private fun statusOf(failure: DoorFailure): Int = when (failure) {
        DoorFailure.Asleep, DoorFailure.Crowded -> 503
        DoorFailure.TimedOut -> 504
        is DoorFailure.Refused -> 403
        else -> 502
    }

    companion object {
        const val MAX_BUFFERED: Long = 8L * 1024 * 1024

        private const val CRLF_CRLF = 0x0D0A0D0A
        private const val LF_LF = 0x0A0A

        /** Headers that belong to one hop and are not passed on to the tab. */
        private val HOP_BY_HOP = setOf("connection", "content-length", "transfer-encoding", "keep-alive")
    }
}
