package glass.relay.app.steer

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.util.Base64
import glass.relay.app.telemetry.BugReportPicture
import glass.relay.bridge.steer.SteerBounds
import glass.relay.bridge.steer.SteerPicture
import glass.relay.bridge.steer.SteerPictureError
import glass.relay.bridge.steer.SteerPictureFit
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The steer `picture` path: capture the front activity's window, paint the region masks flat (the
 * typed regions from the view tree plus the given field boxes), and ship a bounded JPEG via
 * [SteerPictureFit].
 */
object SteerPictureTaker {

    private val scope = MainScope()

    /**
     * [done] gets either a picture or an error; once the capture has started it is called on the
     * main scope.
     */
    fun take(
        activity: Activity?,
        fields: List<SteerBounds>,
        /** The colour the masks are painted with. */
        ink: Int,
        done: (SteerPicture?, SteerPictureError?) -> Unit,
    ) {
        // Early errors reach done synchronously on the caller's thread, not on the main scope.
        if (activity == null) { done(null, SteerPictureError.NOT_FRONT); return }
        val decor = activity.window.decorView
        val width = decor.width
        val height = decor.height
        // A window not yet laid out has no size to capture.
        if (width <= 0 || height <= 0) { done(null, SteerPictureError.FAILED); return }
        // Regions are read from the view tree before the launch; a failure here drops only the
        // typed masks, and the field boxes are still painted.
        val typed = runCatching { BugReportPicture.regions(decor) }.getOrDefault(emptyList())
        scope.launch {
            val bmp = BugReportPicture.capture(activity, width, height)
            if (bmp == null) { done(null, SteerPictureError.FAILED); return@launch }
            // Painting and JPEG compression are CPU-bound, so they run off the main thread.
            val fitted = withContext(Dispatchers.Default) {
            val c = Canvas(bmp)
            val paint = Paint().apply { color = ink; style = Paint.Style.FILL }
            // Paint the masks flat so the masked content never ships.
            for (f in fields) c.drawRect(f.left, f.top, f.right, f.bottom, paint)
            for (r in typed) c.drawRect(r.left.toFloat(), r.top.toFloat(), r.right.toFloat(), r.bottom.toFloat(), paint)
            val fit = SteerPictureFit.fit(width, height) { w, h, q ->
                val scaled = if (w == width && h == height) bmp else Bitmap.createScaledBitmap(bmp, w, h, true)
                val out = ByteArrayOutputStream().use {
                    // A failed compress yields null for this attempt.
                    if (scaled.compress(Bitmap.CompressFormat.JPEG, q, it)) it.toByteArray() else null
                }
                // Only the scaled copy is recycled; bmp is reused by later fit attempts and
                // recycled once fitting ends.
                if (scaled !== bmp) scaled.recycle()
                out
            }
            bmp.recycle()
            fit
        }
            // A null result from fit is reported as TOO_BIG.
            if (fitted == null) { done(null, SteerPictureError.TOO_BIG); return@launch }
            done(
                SteerPicture("image/jpeg", fitted.width, fitted.height,
                    Base64.encodeToString(fitted.bytes, Base64.NO_WRAP)),
                null,
            )
        }
    }
}
