/*
 * Sends one app-event request by running the blocking HttpURLConnection exchange on a new daemon
 * thread. The caller suspends until that thread resumes it with the status and body, or with an
 * exception. Cancelling the coroutine disconnects the connection, and the thread resumes only
 * while the continuation is active.
 */
package glass.relay.bridge.diagnostics

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

class UrlConnectionAppEventTransport(
    private val networkAllowed: () -> Boolean = { true }
) : AppEventTransport {

    override suspend fun send(request: AppEventRequest): AppEventResponse {
        // Checked before any connection is opened. NetworkNotAllowed is an IOException, so callers
        // that catch IO errors also catch it.
        if (!networkAllowed()) throw NetworkNotAllowed()
        return suspendCancellableCoroutine<AppEventResponse> { continuation ->
            val connection =
                java.net.URL(glass.relay.bridge.link.ServiceHosts.at(request.url)).openConnection() as java.net.HttpURLConnection
            // Registered before the thread starts, so a cancel at any point disconnects the
            // connection, which makes a blocked read or write in the thread fail.
            continuation.invokeOnCancellation {
                runCatching { connection.disconnect() }
            }
            val thread = Thread {
                try {
                    connection.requestMethod = request.method
                    connection.useCaches = false
                    connection.instanceFollowRedirects = false
                    connection.connectTimeout = request.timeoutMs
                    connection.readTimeout = request.timeoutMs
                    request.headers.forEach { (name, value) ->
                        connection.setRequestProperty(name, value)
                    }
                    // GET sends no body even when request.body is set. Other methods stream
                    // exactly body.size bytes.
                    if (request.method != "GET") {
                        connection.doOutput = true
                        connection.setFixedLengthStreamingMode(request.body.size)
                        connection.outputStream.use { it.write(request.body) }
                    }

                    val code = connection.responseCode
                    // HttpURLConnection throws from inputStream for error statuses, so codes of
                    // 400 and above read errorStream instead. A null stream gives an empty body.
                    val body = (if (code >= 400) connection.errorStream else connection.inputStream)
                        ?.use { it.readBytes() } ?: ByteArray(0)
                    if (continuation.isActive) continuation.resume(
                        AppEventResponse(code, body)
                    )
                } catch (e: Exception) {
                    if (continuation.isActive) continuation.resumeWithException(e)
                } finally {
                    runCatching { connection.disconnect() }
                }
            }
            thread.isDaemon = true
            thread.name = "app-events-http"
            thread.start()
        }
    }

    class NetworkNotAllowed : java.io.IOException("data saver")
}
