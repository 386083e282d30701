package glass.relay.app.viewer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.Window

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size

import glass.relay.bridge.viewer.ViewerNotes
import glass.relay.bridge.viewer.ViewerPlace
import glass.relay.bridge.work.WorkAnchor
import glass.relay.bridge.work.WorkSize

import kotlin.coroutines.resume

import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine

/** Viewer state for the open page and its marks. */
class ViewerStage {
    /** Where the viewer stands (Compose-observed). */
    var place by mutableStateOf(ViewerPlace())

    var marking by mutableStateOf(false)

    /** The open page finished drawing. */
    var drawn by mutableStateOf(false)

    /** Why the page failed to open, if it did. */
    var failure by mutableStateOf<ViewerWhy?>(null)

    /** The open page is wider than tall. */
    var landscape by mutableStateOf(false)

    /** Fixed page picture, preferred by [picture]. */
    var frozen by mutableStateOf<Bitmap?>(null)

    var stroke by mutableStateOf<List<Offset>>(emptyList())

    var spot by mutableStateOf<ViewerSpot?>(null)

    var pins by mutableStateOf<List<ViewerPin>>(emptyList())

    /** Marks are hidden while the screen is copied. */
    var hidesMarks by mutableStateOf(false)

    var stripShown by mutableStateOf(false)

    /** Size of the page view. */
    var size by mutableStateOf(Size.Zero)

    var markSize by mutableStateOf<Size?>(null)

    /** Supplies a page picture; may return null. */
    var snapshot: (suspend () -> Bitmap?)? = null

    /** Maps a position to a page index. */
    var pageAt: ((Float) -> Int)? = null

    /** Window copied by [screenPicture]. */
    var window: Window? = null

    /** Area of the window to copy. */
    var bounds: Rect? = null

    /** Called after each mark. */
    var onMark: ((WorkAnchor, Offset?) -> Unit)? = null

    /** The page size as a [WorkSize]. */
    val workSize: WorkSize
        get() = WorkSize(size.width.toDouble(), size.height.toDouble())

    /** Clears the stroke, places the spot for the anchor and reports the mark. */
    fun mark(anchor: WorkAnchor, at: Offset?) {
        stroke = emptyList()
        // A rect is kept only once the page width is known; otherwise the spot holds just the tap
        // point.
        spot = anchor.rect
            ?.takeIf { size.width > 0f }
            ?.let {
                // A tap point wins over the pin computed by ViewerNotes.
                val card = at ?: ViewerNotes.pin(anchor, workSize)?.let { point ->
                    Offset(point.x.toFloat(), point.y.toFloat())
                }
                ViewerSpot(it, card)
            }
            ?: ViewerSpot(null, at)
        // Reports the original tap point, not the computed card point.
        onMark?.invoke(anchor, at)
    }

    /** The frozen picture, else a snapshot, else a screen copy. */
    suspend fun picture(): Bitmap? =
        frozen ?: snapshot?.invoke() ?: screenPicture()

    /** Copies the window area with PixelCopy while marks are hidden; null on failure. */
    suspend fun screenPicture(): Bitmap? {
        hidesMarks = true
        try {
            // This pause gives the view a chance to redraw without marks before pixels are read;
            // hidesMarks is already set.
            delay(50L)
            val window = window ?: return null
            val bounds = bounds ?: return null
            // A 1-pixel or empty area is treated as nothing to copy.
            if (bounds.width() <= 1 || bounds.height() <= 1) return null
            return suspendCancellableCoroutine { continuation ->
                val bitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888)
                try {
                    PixelCopy.request(
                        window,
                        bounds,
                        bitmap,
                        { result ->
                            if (continuation.isActive) continuation.resume(bitmap.takeIf { result == PixelCopy.SUCCESS })
                        },
                        Handler(Looper.getMainLooper())
                    )
                } catch (_: Throwable) {
                    // If the request throws, the caller gets null instead of the exception.
                    if (continuation.isActive) continuation.resume(null)
                }
            }
        } finally {
            // This runs on every exit, including early null returns and cancellation, so marks
            // never stay hidden.
            hidesMarks = false
        }
    }

    /** Draws the picture onto a ground-filled bitmap of the page size when the sizes differ. */
    fun onStage(part: Bitmap, density: Float, ground: Int): Bitmap {
        // The page size is in dp. For example, 360 x 640 at density 2.5 gives 900 x 1600 px, with
        // fractions truncated.
        val w = (size.width * density).toInt()
        val h = (size.height * density).toInt()
        // Returns the same bitmap, not a copy, when the page size is unknown or already matches.
        if (w <= 0 || h <= 0 || (w == part.width && h == part.height)) return part
        return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also { out ->
            val canvas = Canvas(out)
            canvas.drawColor(ground)
            // Drawn unscaled at the top-left, so a larger part is cropped and a smaller one leaves
            // the ground showing.
            canvas.drawBitmap(part, 0f, 0f, null)
        }
    }

    /** Cleans the page-local layers. */
    fun reset() {
        frozen = null
        stroke = emptyList()
        spot = null
        pins = emptyList()
    }
}
