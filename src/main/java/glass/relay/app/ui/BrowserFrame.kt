package glass.relay.app.ui

import androidx.compose.ui.graphics.ImageBitmap

/**
 * One screenshot, kept beside the strip and time it came from.
 *
 * @property strip The strip that carried the shot.
 * @property taken The capture time.
 * @property image The shot, decoded to pixels.
 */
class BrowserFrame(
    val strip: String,
    val taken: Int,
    val image: ImageBitmap,
) {
    /** Identifies the frame by its strip and capture time. */
    val key: String get() = "$strip#$taken"
}
