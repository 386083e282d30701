package glass.relay.app.ui

import android.graphics.Bitmap
import java.io.File

/**
 * Decodes a picture's thumbnail.
 *
 * @param file The picture file
 * @param px The size in pixels
 *
 * @return The thumbnail
 */
private suspend fun thumbnailBitmap(file: File, px: Int): Bitmap? =
    thumbnail(file, px)
