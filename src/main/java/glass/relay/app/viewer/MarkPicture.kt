package glass.relay.app.viewer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import glass.relay.bridge.design.Appearance
import glass.relay.bridge.work.WorkAnchor
import java.io.ByteArrayOutputStream
import kotlin.math.roundToInt

/** A capture prepared to ride along as a turn's context picture. */
object MarkPicture {

    /**
     * [image] with the exact rect outlined in the board's ink, scaled so the ring reads
     * at every size it is shown. The unmarked [image] on an output with no recorded rect,
     * or when it cannot be copied.
     */
    fun burn(image: Bitmap, anchor: WorkAnchor, dark: Boolean, scale: Float): Bitmap {
        val rect = anchor.rect ?: return image
        // A failed copy gives null, and the unmarked image is returned.
        val out = image.copy(Bitmap.Config.ARGB_8888, true) ?: return image
        // An oval around the rect, padded in proportion to the scale.
        val oval = ringFrame(rect, out.width.toFloat(), out.height.toFloat(), 8f * scale, 6f * scale)
        val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            // Never thinner than 1/160 of the width. An 800-pixel image gets at least a 5-pixel
            // ring.
            strokeWidth = maxOf(2.5f * scale, out.width / 160f)
            // The alpha bits are forced on, so the ring is fully opaque even if the ink token
            // carries alpha.
            color = (if (dark) Appearance.DARK else Appearance.LIGHT).tokens.ink or 0xFF000000.toInt()
        }
        Canvas(out).drawOval(oval, stroke)
        return out
    }

    /**
     * [image] for the wire: scaled down to [longestSide], flattened on WHITE, and encoded as
     * a plain JPEG. JPEG has no alpha, so a transparent pixel would otherwise decode to black.
     */
    fun jpeg(image: Bitmap, longestSide: Int): Prepared? {
        if (image.width <= 0 || image.height <= 0) return null
        // Capped at 1 so a picture is only ever shrunk. For example, 4000x3000 with longestSide
        // 1024 gives 0.256, which makes 1024x768.
        val scale = minOf(1f, longestSide.toFloat() / maxOf(image.width, image.height))
        // At least 1 pixel, so a very thin image still gives a valid bitmap.
        val width = (image.width * scale).roundToInt().coerceAtLeast(1)
        val height = (image.height * scale).roundToInt().coerceAtLeast(1)

        val scaled = if (width != image.width || height != image.height) {
            Bitmap.createScaledBitmap(image, width, height, true)
        } else {
            image
        }
        val flattened = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
            val canvas = Canvas(this)
            canvas.drawColor(Color.WHITE)
            canvas.drawBitmap(scaled, 0f, 0f, null)
        }

        val bytes = ByteArrayOutputStream().use { out ->
            if (!flattened.compress(Bitmap.CompressFormat.JPEG, 80, out)) return null
            out.toByteArray()
        }
        return Prepared(bytes, width, height)
    }

    /** A prepared picture ready for the wire. */
    class Prepared(val data: ByteArray, val width: Int, val height: Int)
}
