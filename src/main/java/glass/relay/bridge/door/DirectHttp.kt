/*
 * Sends HTTP requests straight to a box on background daemon threads and streams each response
 * into a TunnelSink as a head, body chunks, then an end or a failure. start checks the path, hands
 * out a numeric id and launches a worker, which registers its connection in a shared map under
 * that id. Presence in that map decides whether a worker may still call the sink: cancel and close
 * remove entries, and a worker whose id is gone stops reporting. httpBase turns a ws or wss URL
 * into an http or https base.
 */
package glass.relay.bridge.door

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * A [BoxCarrier] that sends each request as a plain HTTP request straight to the box.
 */
class DirectHttp(
    /** `http://host:port` of the box: the configured socket URL with the scheme swapped and the path stripped. */
    private val base: String,
    private val connectTimeoutMs: Int = 10_000,
    private val readTimeoutMs: Int = 60_000,
) : BoxCarrier {
    /**
     * Once closed, this is Ended with an empty reason, which logLine turns into its fixed
     * sentence.
     */
    override val failure: DoorFailure? get() = if (closed) DoorFailure.Ended("") else null

    @Volatile private var closed = false
    private val counter = AtomicInteger()
    private val open = ConcurrentHashMap<String, HttpURLConnection>()

    override fun start(
        method: String,
        path: String,
        headers: Map<String, String>,
        body: ByteArray?,
        sink: TunnelSink,
    ): String {
        if (closed) { sink.onFailure(DoorFailure.Ended("")); return "" }
        if (!path.startsWith("/") || path.startsWith("//")) {
            sink.onFailure(DoorFailure.Refused("the path must start with /")); return ""
        }
        // Ids start at "1", so the "" returned on refusal never names a live request and
        // cancelling it does nothing.
        val id = counter.incrementAndGet().toString()
        // HttpURLConnection blocks, so each request runs on its own daemon thread.
        val worker = Thread({ run(id, method, path, headers, body, sink) }, "relay-door-direct")
        worker.isDaemon = true
        worker.start()
        return id
    }

    private fun run(
        id: String,
        method: String,
        path: String,
        headers: Map<String, String>,
        body: ByteArray?,
        sink: TunnelSink,
    ) {
        val connection = try {
            URL("$base$path").openConnection() as HttpURLConnection
        } catch (error: IOException) { sink.onFailure(DoorFailure.Ended(error.message ?: "")); return }
        // Registered before any sink call, because every later report checks this entry.
        open[id] = connection
        try {
            connection.requestMethod = method.uppercase()
            connection.connectTimeout = connectTimeoutMs
            connection.readTimeout = readTimeoutMs
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            headers.forEach { (key, value) -> connection.setRequestProperty(key, value) }
            // An empty body sends no output stream at all.
            if (body != null && body.isNotEmpty()) {
                connection.doOutput = true
                connection.setFixedLengthStreamingMode(body.size)
                connection.outputStream.use { it.write(body) }
            }

            val status = connection.responseCode
            val heads = buildMap {
                // Only the first value of each header is kept, and the null-named entry that holds
                // the status line is skipped.
                connection.headerFields.forEach { (name, values) ->
                    if (name != null && values.isNotEmpty()) put(name, values.first())
                }
            }
            // cancel() may have removed this request meanwhile; then nothing more goes to the sink.
            if (!open.containsKey(id)) return
            sink.onHead(status, heads)

            // For 400 and above the body comes from errorStream, which can be null when there is
            // none.
            val stream = if (status >= 400) connection.errorStream else connection.inputStream
            if (stream != null) {
                stream.use {
                    val buffer = ByteArray(65_536)
                    while (open.containsKey(id)) {
                        val read = it.read(buffer)
                        if (read < 0) break
                        // The buffer is reused for the next read, so each chunk goes to the sink
                        // as its own copy.
                        if (read > 0) sink.onBody(buffer.copyOf(read))
                    }
                }
            }
            // remove returns the connection only if cancel has not taken it, so the end or failure
            // is reported at most once.
            if (open.remove(id) != null) sink.onEnd()
        } catch (error: IOException) {
            if (open.remove(id) != null) sink.onFailure(DoorFailure.Ended(error.message ?: ""))
        } finally {
            connection.disconnect()
        }
    }

    override fun cancel(id: String) {
        // The worker's blocked read then fails, and its catch stays silent because the entry is
        // already gone.
        open.remove(id)?.disconnect()
    }

    override fun close() {
        closed = true
        // Works on a snapshot of the ids, since cancel removes entries from this map.
        open.keys.toList().forEach { cancel(it) }
    }

    companion object {
        /** The `http(s)://host[:port]` base derived from the configured socket URL, or null if it is not a socket URL. */
        fun httpBase(socketUrl: String): String? {
            val scheme = when {
                socketUrl.startsWith("ws://") -> "http://"
                socketUrl.startsWith("wss://") -> "https://"
                else -> return null
            }
            val authority = socketUrl.substringAfter("://").substringBefore('/').substringBefore('?')
            return if (authority.isEmpty()) null else "$scheme$authority"
        }
    }
}
