/*
 * Outcomes of loading a media item: a decoded photo, a video file, unreadable, or not sent.
 */
package glass.relay.app.ui

import androidx.compose.ui.graphics.ImageBitmap
import java.io.File

sealed class Loaded {
    data class Photo(val image: ImageBitmap) : Loaded()

    data class Video(val file: File) : Loaded()

    object Unreadable : Loaded()

    object NotSent : Loaded()
}
