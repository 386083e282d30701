/*
 * Sends an HttpRequest over HttpURLConnection on the given dispatcher and returns the status,
 * header map and body text as an HttpReply. send wraps sendNow in a RequestEvents trace: it
 * records the answered status, or records the exception and rethrows it. sendNow connects to the
 * address ServiceHosts.at gives for the request URL, then applies timeouts, headers and an
 * optional UTF-8 body. It reads the reply and disconnects in a finally block.
 */
package glass.relay.bridge.account

import glass.relay.bridge.diagnostics.RequestEvents

import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * [AccountTransport] on [HttpURLConnection], off the caller's thread.
 */
class UrlConnectionTransport(
    private val connectTimeoutMs: Int = 15_000,
    private val readTimeoutMs: Int = 20_000,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
) : AccountTransport {

    override suspend fun send(request: HttpRequest): HttpReply {
        // begin may return null; the ?. calls then skip tracing, and no request id header is sent.
        val trace = RequestEvents.begin(request.url, request.method)
        return try {
            val reply = sendNow(request, trace?.id)
            trace?.answered(reply.status)
            reply
        } catch (e: Exception) {
            // The exception is rethrown unchanged, so callers still see the original failure.
            trace?.failed(e)
            throw e
        }
    }

    private suspend fun sendNow(request: HttpRequest, requestId: String?): HttpReply = withContext(dispatcher) {
        val connection = URL(glass.relay.bridge.link.ServiceHosts.at(request.url)).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = request.method
            connection.connectTimeout = connectTimeoutMs
            connection.readTimeout = readTimeoutMs
            connection.useCaches = false

            for ((name, value) in request.headers) {
                connection.setRequestProperty(name, value)
            }
            // Tags the request with the trace id so it can be matched to its diagnostics record.
            if (requestId != null) connection.setRequestProperty("X-Relay-Req", requestId)

            val body = request.body
            if (body != null) {
                val bytes = body.toByteArray(Charsets.UTF_8)
                connection.doOutput = true
                // The length must be counted in bytes, not characters: "é" is one char but two
                // UTF-8 bytes.
                connection.setFixedLengthStreamingMode(bytes.size)
                connection.outputStream.use { it.write(bytes) }
            }

            val status = connection.responseCode
            // Statuses of 400 and above read errorStream, which can be null when there is no body;
            // the text then becomes empty.
            val stream = if (status >= 400) connection.errorStream else connection.inputStream
            val text = stream?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()

            val headers = buildMap {
                for ((name, values) in connection.headerFields) {
                    // headerFields holds the status line under a null key, which is skipped here;
                    // values of a repeated header are joined with commas.
                    if (name != null) put(name, values.joinToString(","))
                }
            }
            HttpReply(status, headers, text)
        } finally {
            connection.disconnect()
        }
    }
}
