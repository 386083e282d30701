package glass.relay.app.meet

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import glass.relay.bridge.glasses.GlassesPhoto

/** Decodes glasses photo bytes into a bitmap. */
internal class PhotoBitmapDecoder(private val photo: GlassesPhoto) {
    /**
     * Returns null when the bytes are not a decodable image, so callers must handle null.
     */
    operator fun invoke(): Bitmap? =
        BitmapFactory.decodeByteArray(photo.data, 0, photo.data.size)
}
