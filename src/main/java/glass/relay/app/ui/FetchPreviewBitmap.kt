/*
 * Fetches a preview image over a traced HTTP connection and decodes the whole body into a Compose
 * bitmap.
 */
package glass.relay.app.ui

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import glass.relay.bridge.diagnostics.TracedHttp

/** Downloads and decodes a preview picture; null on any failure or non-2xx reply. */
internal fun fetchPreviewBitmap(url: String): ImageBitmap? = try {
    TracedHttp.open(url).connection.run {
        connectTimeout = 10_000
        readTimeout = 15_000
        try {
            if (responseCode !in 200..299) null
            else {
                val bytes = inputStream.use { it.readBytes() }
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
            }
        } finally {
            // Runs even when reading or decoding throws, so the connection is released before the
            // outer catch returns null.
            disconnect()
        }
    }
} catch (_: Exception) { null }
