package glass.relay.app.viewer

import android.graphics.BitmapFactory

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import glass.relay.bridge.diagnostics.TracedHttp

// Downloads and decodes one picture through the traced client; any failure,
// a non-2xx answer or an undecodable image yields null.
internal class PictureFetch(private val url: String) {
    suspend fun load(): ImageBitmap? = runCatching {
        val raw = TracedHttp.open(url)
        val connection = raw.connection
        // Timeouts are in milliseconds: 15 seconds to connect, 30 seconds between reads.
        connection.connectTimeout = 15_000
        connection.readTimeout = 30_000
        try {
            try {
                val code = connection.responseCode
                raw.answered(code)
                // Non-2xx answers and bytes the decoder rejects both give null.
                if (code !in 200..299) null else connection.inputStream
                    .use { stream -> BitmapFactory.decodeStream(stream) }?.asImageBitmap()
            } catch (e: Exception) {
                // Report the failed download to the trace before rethrowing.
                raw.failed(e)
                // Rethrown so runCatching turns it into a null result.
                throw e
            }
        } finally {
            // Runs on success and failure, releasing the connection either way.
            connection.disconnect()
        }
    }.getOrNull()
}
