/*
 * Adapts a BoxDoor to the OutputDoor interface. get has the door fetch a whole answer of at most
 * 16,777,216 bytes. stream opens a direct GET on the door's loopback URL and copies a 200 answer
 * into a file, while other statuses return their error body. A door that cannot be reached is
 * reported through failed, then OutputFault.Unreachable is thrown; a missing loopback address
 * throws without calling failed.
 */
package glass.relay.bridge.viewer

import glass.relay.bridge.diagnostics.TracedHttp
import glass.relay.bridge.door.BoxDoor
import glass.relay.bridge.door.BoxResult
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection

/** Fetches over a [BoxDoor]. */
class BoxOutputDoor(
    private val door: BoxDoor,
    private val failed: (BoxDoor) -> Unit = {},
) : OutputDoor {

    override fun get(path: String, timeoutMs: Long): DoorAnswer =
        when (val result = door.fetch(path, timeoutMs = timeoutMs, maxBytes = 16_777_216)) {
            is BoxResult.Failed -> {
                failed(door)
                throw OutputFault.Unreachable(result.failure.toString())
            }
            is BoxResult.Answered -> DoorAnswer(result.response.status, result.response.body)
        }

    /** The door's loopback address for [path], or null when it has none. */
    override fun url(path: String): String? = door.loopback()?.url(path)

    // On 200 the answer's body is empty, because its bytes went into the file.
    override fun stream(path: String, into: File, timeoutMs: Long): DoorAnswer {
        val base = url(path) ?: throw OutputFault.Unreachable("no door")
        val call = try {
            TracedHttp.open(base, "GET", path.substringBefore('?')).apply {
                connection.connectTimeout = timeoutMs.toInt()
                connection.readTimeout = timeoutMs.toInt()
                // With redirects off, a 3xx status is returned to the caller as a plain answer.
                connection.instanceFollowRedirects = false
            }
        } catch (e: IOException) {
            failed(door)
            throw OutputFault.Unreachable(e.message.orEmpty())
        }
        // Set only once the copy starts, so a failure deletes into only when it may hold a partial
        // copy.
        var writing = false
        try {
            val status = call.connection.responseCode
            call.answered(status)
            if (status == HttpURLConnection.HTTP_OK) {
                into.parentFile?.mkdirs()
                call.connection.inputStream.use { input ->
                    writing = true
                    FileOutputStream(into).use { output -> input.copyTo(output) }
                }
                return DoorAnswer(status, ByteArray(0))
            }
            // An unreadable error body still leaves the status to report.
            val body = try {
                call.connection.errorStream?.use { it.readBytes() } ?: ByteArray(0)
            } catch (e: IOException) {
                ByteArray(0)
            }
            return DoorAnswer(status, body)
        } catch (e: IOException) {
            if (writing) into.delete()
            call.failed(e)
            failed(door)
            throw OutputFault.Unreachable(e.message.orEmpty())
        } finally {
            // Runs on every exit, including both returns.
            call.connection.disconnect()
        }
    }
}
