/*
 * A WebSocket client on a plain JVM socket. listen starts a reader thread that dials, upgrades the
 * connection, then reads frames in a loop, joining fragments into text messages for the events.
 * Writes from send, ping and the pong reply are queued on one serial executor and written under
 * the output stream's monitor. The fields guarded by lock are shared between the caller, the
 * reader and the writer. close records the requested code and reason so that whichever path ends
 * the reader reports them, and finish runs once, closing the socket and stopping the writer.
 */
package glass.relay.bridge.link

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * Build the dedicated WRITE executor: a single serial daemon thread that exits
 * when idle, so it never keeps a process alive that would otherwise quit.
 */
internal fun wireWriter(): ExecutorService {
    // One core thread, one maximum thread and an unbounded queue make tasks run one at a time in
    // the order they were submitted.
    val executor = ThreadPoolExecutor(
        1, 1, 30L, TimeUnit.SECONDS,
        LinkedBlockingQueue(),
        ThreadFactory { runnable -> Thread(runnable, "relay-ws-write").apply { isDaemon = true } },
    )
    // Lets even the single core thread stop after 30 idle seconds; a later task starts a fresh
    // thread.
    executor.allowCoreThreadTimeOut(true)
    return executor
}

/**
 * A [RelaySocket] over a plain JVM socket: dials the host's addresses in [DialPlan] order,
 * speaks TLS for `wss://`, and runs the [WebSocketProtocol] over it. Reads run on their own
 * daemon thread; writes go through [wireWriter] in the order they were sent.
 */
class JvmWebSocket(
    private val url: String,
    private val auth: LinkAuth,
    private val memory: DialMemory = DialMemory(),
    /** The whole budget for dialling and the handshake. */
    private val budgetMs: Long = 15_000,
) : RelaySocket {

    /** Opens a [JvmWebSocket] for each url, sharing one [DialMemory]. */
    class Factory(
        private val memory: DialMemory = DialMemory(),
        private val budgetMs: Long = 15_000,
    ) : RelaySocketFactory {
        /**
         * Every socket from this factory records successful dials in the same memory, which later
         * dials read through memory.preferred.
         */
        override fun open(url: String, auth: LinkAuth): RelaySocket = JvmWebSocket(url, auth, memory, budgetMs)
    }

    /**
     * Guards events, socket, output, ended, closing, lastPing and pings; open is volatile so send
     * and ping can test it without the lock.
     */
    private val lock = Any()
    private var events: RelaySocket.Events? = null
    private var socket: Socket? = null
    private var output: OutputStream? = null
    @Volatile private var open = false
    private var ended = false
    /**
     * Set once by close; after that, every ending reports this code and reason instead of what the
     * reader observed.
     */
    private var closing: Pair<Int, String>? = null
    private val writer = wireWriter()
    /**
     * Bytes handed to the writer and not yet written, exposed as waiting.
     */
    private val queued = AtomicInteger()
    private var lastPing = 0
    /**
     * Callbacks waiting for a pong, keyed by the ping payload.
     */
    private val pings = LinkedHashMap<String, (Boolean) -> Unit>()

    @Volatile override var report: SocketReport? = null
        private set

    override val waiting: Int get() = queued.get()

    override fun listen(events: RelaySocket.Events) {
        synchronized(lock) {
            // A second listen, or one after the socket ended, is ignored, so only the first events
            // get callbacks.
            if (this.events != null || ended) return
            this.events = events
        }
        Thread({ run(events) }, "relay-ws-read").apply { isDaemon = true }.start()
    }

    private fun run(events: RelaySocket.Events) {
        val input: InputStream
        try {
            input = connect()
        } catch (e: Exception) {
            // A dial failure after close was asked reports the asked code, with no onError.
            val asked = synchronized(lock) { closing }
            if (asked != null) finish(events, asked.first, asked.second, null)
            else finish(events, WebSocketProtocol.ABNORMAL, e.message ?: e.javaClass.simpleName, e)
            return
        }
        try {
            // Set before onOpen so a send made from inside onOpen passes its check.
            open = true
            events.onOpen()
            // Collects the fragments of one message; text remembers whether its first frame was
            // TEXT, since continuations carry no type.
            val message = ByteArrayOutputStream()
            var text = false
            while (true) {
                val frame = WebSocketProtocol.read(input)
                when (frame.opcode) {
                    WebSocketProtocol.TEXT, WebSocketProtocol.BINARY, WebSocketProtocol.CONTINUATION -> {
                        if (frame.opcode != WebSocketProtocol.CONTINUATION) {
                            message.reset()
                            text = frame.opcode == WebSocketProtocol.TEXT
                        }
                        message.write(frame.payload)
                        // Checked after each fragment, so the bound applies to the whole
                        // reassembled message.
                        if (message.size() > WebSocketProtocol.MAX_MESSAGE_BYTES) {
                            throw WebSocketProtocol.ProtocolException("message too large")
                        }
                        // Only text carries envelopes; a binary message is read and let go.
                        if (frame.fin && text) events.onMessage(message.toString(Charsets.UTF_8.name()))
                    }
                    // The pong echoes the ping's payload and queues behind earlier writes.
                    WebSocketProtocol.PING -> write(WebSocketProtocol.frame(WebSocketProtocol.PONG, frame.payload))
                    WebSocketProtocol.PONG -> ponged(String(frame.payload, Charsets.UTF_8))
                    WebSocketProtocol.CLOSE -> {
                        val (code, reason) = WebSocketProtocol.closeOf(frame.payload)
                        val asked = synchronized(lock) { closing }
                        // The peer closed first: the echo is written straight from the reader
                        // thread, outside the writer queue, then the peer's code is reported.
                        if (asked == null) {
                            // Echo the close, then end: the code and reason are the closing side's.
                            runCatching {
                                synchronized(lock) { output }?.let { out ->
                                    synchronized(out) {
                                        out.write(WebSocketProtocol.frame(WebSocketProtocol.CLOSE, frame.payload))
                                        out.flush()
                                    }
                                }
                            }
                            finish(events, code, reason, null)
                        } else {
                            // This is the peer's answer to our close, so our own code and reason
                            // are reported.
                            finish(events, asked.first, asked.second, null)
                        }
                        return
                    }
                    else -> throw WebSocketProtocol.ProtocolException("unknown opcode ${frame.opcode}")
                }
            }
        } catch (e: Exception) {
            // Any read failure lands here, including the one caused when close or a failed write
            // closes the socket.
            val asked = synchronized(lock) { closing }
            if (asked != null) finish(events, asked.first, asked.second, null)
            else finish(events, WebSocketProtocol.ABNORMAL, e.message ?: e.javaClass.simpleName, e)
        }
    }

    /** Dials, wraps in TLS when asked, and completes the handshake. */
    private fun connect(): InputStream {
        val uri = URI(ServiceHosts.at(url))
        val secure = when (uri.scheme?.lowercase()) {
            "ws" -> false
            "wss" -> true
            else -> throw WebSocketProtocol.ProtocolException("not a socket url: $url")
        }
        val host = uri.host ?: throw WebSocketProtocol.ProtocolException("no host in $url")
        // An explicit port wins; otherwise 443 for wss and 80 for ws.
        val port = if (uri.port >= 0) uri.port else if (secure) 443 else 80
        // For example, a path of /a with query b=1 gives /a?b=1, and an empty path gives /.
        val target = (uri.rawPath?.takeIf { it.isNotEmpty() } ?: "/") + (uri.rawQuery?.let { "?$it" } ?: "")
        val started = System.nanoTime()
        // Milliseconds left of budgetMs since dialling began; it can go negative.
        fun left(): Long = budgetMs - (System.nanoTime() - started) / 1_000_000

        val addresses = DialPlan.order(InetAddress.getAllByName(host).toList(), memory.preferred(host))
        var tried = 0
        var last: Exception? = null
        var raw: Socket? = null
        for ((i, address) in addresses.withIndex()) {
            // Each address gets a timeout from DialPlan out of the time left; 0 ends the dialling.
            val timeout = DialPlan.timeoutMs(i, addresses.size, left())
            if (timeout == 0) break
            tried++
            val s = Socket()
            // The socket is published before connect so close can close it mid-dial; a close
            // already asked aborts here.
            synchronized(lock) {
                if (closing != null) throw WebSocketProtocol.ProtocolException("closed while dialling")
                socket = s
            }
            try {
                s.connect(InetSocketAddress(address, port), timeout)
                memory.connected(host, AddressFamily.of(address))
                // tried counts the attempt that succeeded, so the third address answering gives 3.
                report = SocketReport(AddressFamily.of(address), tried)
                raw = s
                break
            } catch (e: IOException) {
                runCatching { s.close() }
                last = e
            }
        }
        if (raw == null) {
            report = SocketReport(null, tried, last?.message)
            // The last IOException is rethrown; the protocol exception covers no attempt having
            // been made.
            throw last ?: WebSocketProtocol.ProtocolException("no address answered for $host")
        }
        // TLS is layered over the connected socket; the final true makes closing the TLS socket
        // close the raw one.
        val s: Socket = if (secure) {
            ((SSLSocketFactory.getDefault() as SSLSocketFactory).createSocket(raw, host, port, true) as SSLSocket)
                .apply {
                    // HTTPS endpoint identification makes the TLS handshake check the certificate
                    // against host.
                    sslParameters = sslParameters.apply { endpointIdentificationAlgorithm = "HTTPS" }
                }
        } else raw
        // The wrapped socket is republished before checking again, since close may have run after
        // the first check.
        synchronized(lock) {
            socket = s
            if (closing != null) throw WebSocketProtocol.ProtocolException("closed while dialling")
        }
        // Bounds the handshake by the time left, at least 1ms because 0 would mean no timeout;
        // left() of -5 gives 1.
        s.soTimeout = left().coerceIn(1L, Int.MAX_VALUE.toLong()).toInt()
        val headers = LinkedHashMap<String, String>()
        // The token rides the handshake only where it is not sent in-band and the connection has one.
        if (!auth.inBand && !auth.selfSigned && auth.token.isNotBlank()) {
            headers["Authorization"] = auth.authorizationHeader()
        }
        val key = WebSocketProtocol.newKey()
        // The Host header carries the port only when the URL named one.
        val hostHeader = if (uri.port >= 0) "$host:$port" else host
        val out = s.getOutputStream()
        out.write(WebSocketProtocol.handshake(hostHeader, target, key, headers))
        out.flush()
        val input = BufferedInputStream(s.getInputStream())
        // A bad upgrade response throws, which the reader reports as an abnormal end.
        WebSocketProtocol.readUpgrade(input, key)
        // The keepalive is the link's to run; reads wait as long as the connection lives.
        s.soTimeout = 0
        // Published last, so writes queued earlier fail in the writer with not connected.
        synchronized(lock) { output = out }
        return input
    }

    override fun send(text: String) {
        // Refused before the socket opens and once a close has been asked.
        if (!open || synchronized(lock) { closing } != null) {
            throw WebSocketProtocol.ProtocolException("the socket is not open")
        }
        write(WebSocketProtocol.frame(WebSocketProtocol.TEXT, text.toByteArray(Charsets.UTF_8)))
    }

    override fun ping(answer: (fresh: Boolean) -> Unit) {
        if (!open) throw WebSocketProtocol.ProtocolException("the socket is not open")
        val payload = synchronized(lock) {
            // Payloads are counters: the first ping carries 1, the next 2.
            val p = (++lastPing).toString()
            pings[p] = answer
            p
        }
        write(WebSocketProtocol.frame(WebSocketProtocol.PING, payload.toByteArray(Charsets.UTF_8)))
    }

    /** A pong for the latest ping is fresh; one for an older ping is late. */
    private fun ponged(payload: String) {
        val (answer, fresh) = synchronized(lock) {
            // A payload with no waiting callback, unknown or already answered, is dropped; the
            // return leaves ponged.
            val a = pings.remove(payload) ?: return
            // With pings 1 and 2 outstanding, a pong for 1 calls its answer with false, because
            // lastPing is 2.
            a to (payload == lastPing.toString())
        }
        // The callback runs outside the lock.
        answer(fresh)
    }

    private fun write(bytes: ByteArray) {
        // Counted before queueing so waiting includes bytes still in the queue.
        queued.addAndGet(bytes.size)
        try {
            writer.execute {
                try {
                    // The output's monitor is the same one close and the reader's close echo write
                    // under, so frames never interleave.
                    val out = synchronized(lock) { output } ?: throw IOException("not connected")
                    synchronized(out) {
                        out.write(bytes)
                        out.flush()
                    }
                } catch (e: IOException) {
                    // A failed write ends the connection; the reader reports it.
                    runCatching { synchronized(lock) { socket }?.close() }
                } finally {
                    queued.addAndGet(-bytes.size)
                }
            }
        } catch (e: RejectedExecutionException) {
            // The executor was shut down by finish or close, so the count is undone and the send
            // fails.
            queued.addAndGet(-bytes.size)
            throw WebSocketProtocol.ProtocolException("the socket is closed", e)
        }
    }

    override fun close(code: Int, reason: String) {
        val wasOpen: Boolean
        val events: RelaySocket.Events?
        synchronized(lock) {
            // Only the first close counts, and none after the socket ended.
            if (ended || closing != null) return
            closing = code to reason
            wasOpen = open
            events = this.events
        }
        if (events == null) {
            // Never listened to: nothing was dialled and nobody waits for a close.
            synchronized(lock) { ended = true }
            // No reader exists, so no finish will run; the writer is stopped here.
            writer.shutdown()
            return
        }
        if (wasOpen) {
            // The close frame goes out after whatever was sent before it, then the connection ends.
            runCatching {
                // The close frame queues behind everything sent before it; the socket is then
                // closed, and the reader's failed read reports the asked code.
                writer.execute {
                    runCatching {
                        synchronized(lock) { output }?.apply {
                            synchronized(this) {
                                write(WebSocketProtocol.frame(WebSocketProtocol.CLOSE, WebSocketProtocol.closePayload(code, reason)))
                                flush()
                            }
                        }
                    }
                    runCatching { synchronized(lock) { socket }?.close() }
                }
            }.onFailure { runCatching { synchronized(lock) { socket }?.close() } }
        } else {
            // Not open yet: closing the socket aborts a dial or handshake in progress, and
            // connect's checks of closing catch the rest.
            runCatching { synchronized(lock) { socket }?.close() }
        }
    }

    /** Ends this socket once: the error, if any, then the close. */
    private fun finish(events: RelaySocket.Events, code: Int, reason: String, error: Throwable?) {
        synchronized(lock) {
            // ended is the once-only guard; it also makes later listen and close calls return
            // early.
            if (ended) return
            ended = true
            open = false
            // Waiting ping callbacks are dropped without being called.
            pings.clear()
        }
        runCatching { synchronized(lock) { socket }?.close() }
        // shutdown rejects new writes; tasks already queued still run.
        writer.shutdown()
        // onError, when there is an error, always comes before onClose.
        if (error != null) events.onError(error)
        events.onClose(code, reason)
    }
}
