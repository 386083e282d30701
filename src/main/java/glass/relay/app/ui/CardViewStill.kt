/*
 * Fetches a still image through the app's box door and decodes it into a Compose bitmap, returning
 * null when there is no door, no answer, a non-ok response, an empty body or undecodable bytes.
 */
package glass.relay.app.ui

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import glass.relay.app.RelayApplication
import glass.relay.bridge.door.BoxResult

internal suspend fun loadStill(app: RelayApplication, stillPath: String): ImageBitmap? {
    val door = app.boxDoor() ?: return null
    val answer =
        door.fetch(
            stillPath,
            timeoutMs = 30_000L,
            maxBytes = 16 * 1024 * 1024,
        )
    // Only a Failed result is reported back to the app for this door; other non-answers simply
    // fall through to null.
    if (answer is BoxResult.Failed) app.doorFailed(door)
    val answered = answer as? BoxResult.Answered
    val response = answered?.response ?: return null
    if (!response.ok) return null
    val bytes = response.body
    if (bytes == null || bytes.isEmpty()) return null
    val pixels = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    return pixels?.asImageBitmap()
}
