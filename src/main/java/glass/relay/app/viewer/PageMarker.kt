package glass.relay.app.viewer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.webkit.WebView
import androidx.compose.ui.geometry.Offset
import glass.relay.bridge.viewer.MarkPick
import glass.relay.bridge.viewer.MarkTouches
import glass.relay.bridge.viewer.ViewerNotes
import glass.relay.bridge.work.WorkSize

/**
 * Runs the Mark tool on [web] while marking: routes touches into strokes and taps, runs the page's
 * marking scripts, and hands finished marks to [stage].
 */
class PageMarker(
    private val web: WebView,
    private val stage: ViewerStage,
    private val game: Boolean,
) {
    private val density = web.resources.displayMetrics.density
    private val touchSlop = ViewConfiguration.get(web.context).scaledTouchSlop.toFloat()
    /**
     * Size in dp, not pixels: a 1080 px wide view at density 2.75 is about 392.7 wide.
     */
    private val size: WorkSize get() = WorkSize((web.width / density).toDouble(), (web.height / density).toDouble())
    /**
     * Falls back to "/" when the URL is null, fails to parse, or has no path.
     */
    private val path: String get() = runCatching { Uri.parse(web.url).path }.getOrNull().orEmpty().ifEmpty { "/" }

    private var marking = false
    private var touches = MarkTouches()
    // A page tap waits PICK_WAIT_MS for the page's element pick before marking the tapped area.
    private var tapWait: Runnable? = null
    private var tapPoint: Offset? = null
    private val loadedAt = SystemClock.elapsedRealtime()
    private var frozenAt: Double? = null
    private var downAt: Offset? = null
    private val points = mutableListOf<Offset>()
    private var stroking = false

    private fun run(script: String?) {
        script?.let { web.evaluateJavascript(it, null) }
    }

    /** Turns marking on or off; a game keeps the time, in seconds since load, at which marking began. */
    fun setMarking(on: Boolean) {
        if (on == marking) return
        marking = on
        // This runs on the old touches before they are replaced below, so the page still gets the
        // end-of-marking script.
        if (!on) run(touches.markingEnded().script)
        touches = MarkTouches()
        points.clear()
        stroking = false
        ViewerNotes.markingScripts(on, game).forEach(::run)
        if (on) {
            // Seconds since this marker was built, so 12,345 ms later this is 12.345.
            frozenAt = (SystemClock.elapsedRealtime() - loadedAt) / 1000.0
            if (game) stage.place = stage.place.copy(time = frozenAt)
        } else {
            frozenAt = null
            cancelTap()
        }
    }

    /** Re-runs the marking scripts for a page that loaded during marking. */
    fun pageLoaded() {
        if (!marking) return
        touches = touches.pageLoaded()
        ViewerNotes.markingScripts(true, game).forEach(::run)
    }

    /** Cancels a pending tap and drops the snapshot. */
    fun release() {
        cancelTap()
        // The snapshot is only written when one is set.
        if (stage.snapshot != null) {
            stage.snapshot = null
        }
    }

    private fun cancelTap() {
        tapWait?.let(web::removeCallbacks)
        tapWait = null
        tapPoint = null
    }

    /**
     * In dp, the same units as size, so points and size can be compared directly.
     */
    private fun at(event: MotionEvent, index: Int = 0) =
        Offset(event.getX(index) / density, event.getY(index) / density)

    /** Routes touches while marking: drags past the touch slop draw a stroke, taps mark a point. */
    fun touched(event: MotionEvent): Boolean {
        if (!marking) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val begin = touches.fingerDown()
                touches = begin.touches
                run(begin.script)
                downAt = at(event)
                stroking = false
                points.clear()
                // Returning false lets the page see the down, so a plain tap still reaches it.
                return false
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                val interrupted = touches.fingerDown()
                touches = interrupted.touches
                run(interrupted.script)
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                // A move with no recorded down is swallowed and draws nothing.
                val origin = downAt ?: return true
                val point = at(event)
                // The distance is in dp, so it is scaled back to pixels for the slop: a 24 px slop
                // at density 3 needs 8 dp of travel.
                if (!stroking && (point - origin).getDistance() * density >= touchSlop) {
                    stroking = true
                    val engage = touches.strokeBegan()
                    touches = engage.touches
                    run(engage.script)
                    // Cancel the gesture stream so the page never sees the drag that starts here.
                    val cancel = MotionEvent.obtain(event).apply { action = MotionEvent.ACTION_CANCEL }
                    web.onTouchEvent(cancel)
                    cancel.recycle()
                    points.clear()
                    points.add(origin)  // where the finger landed gets the first segment
                }
                // A copy is handed over, so later changes to points never alter a stroke the stage
                // already holds.
                if (stroking) { points.add(point); stage.stroke = points.toList() }
                return true
            }
            MotionEvent.ACTION_POINTER_UP -> {
                touches = touches.fingerUp()
                return true
            }
            MotionEvent.ACTION_UP -> {
                touches = touches.fingerUp()
                val point = at(event)
                if (stroking) {
                    stroking = false
                    points.add(point)
                    val pdfFingers = marks(points)
                    val anchor = ViewerNotes.area(
                        pdfFingers, size, path, if (game) frozenAt?.let { ViewerNotes.rounded(it) } else null
                    )
                    points.clear()
                    // When no area comes back, the drawn stroke is cleared so no half-made mark
                    // stays on screen.
                    if (anchor != null) stage.mark(anchor, null) else stage.stroke = emptyList()
                    return true
                }
                tappedAt(point)
                return false  // the page still receives the tap
            }
            MotionEvent.ACTION_CANCEL -> {
                // Every pointer still down counts as lifted, so touches stay balanced after a
                // cancel.
                repeat(event.pointerCount) { touches = touches.fingerUp() }
                stroking = false
                points.clear()
                stage.stroke = emptyList()
                return false
            }
            else -> return false
        }
    }

    /**
     * Game: the tapped area is marked at once, with the frozen time. Page: the tapped area is marked
     * after PICK_WAIT_MS unless an element pick arrives first.
     */
    private fun tappedAt(point: Offset) {
        if (game) {
            ViewerNotes.tapArea(mark(point), size, path)
                ?.let { stage.mark(it.copy(at = frozenAt?.let { f -> ViewerNotes.rounded(f) }), point) }
            return
        }
        cancelTap()
        tapPoint = point
        val runnable = Runnable {
            tapWait = null
            // A tap that was cancelled, or already used by a pick, leaves this null and the
            // runnable does nothing.
            val placed = tapPoint ?: return@Runnable
            tapPoint = null
            ViewerNotes.tapArea(mark(placed), size, path)
                ?.let { stage.mark(it, placed) }
        }
        tapWait = runnable
        web.postDelayed(runnable, PICK_WAIT_MS)
    }

    /** Marks the element the page picked, placed at the pending tap or else at its rect's centre. */
    fun picked(body: Any?) {
        // Game taps are marked at once, so a late pick would mark the same spot a second time.
        if (!marking || game) return
        val pick = MarkPick.decode(body) ?: return
        if (!touches.takesPick) return
        // The rect is in fractions of the view: x 0.25 and w 0.5 on a 400 dp wide view put the
        // centre at 200.
        val placed = tapPoint ?: pick.rect?.let {
            Offset(((it.x + it.w / 2) * size.w).toFloat(), ((it.y + it.h / 2) * size.h).toFloat())
        }
        // This must come after reading tapPoint, because it clears it.
        cancelTap()
        stage.mark(ViewerNotes.element(pick), placed)
    }

    /** Draws the web view into a bitmap, or null when it has no size or drawing fails. */
    fun picture(): Bitmap? {
        // Bitmap.createBitmap throws for a zero width or height.
        if (web.width <= 0 || web.height <= 0) return null
        return runCatching {
            val bitmap = Bitmap.createBitmap(web.width, web.height, Bitmap.Config.ARGB_8888)
            web.draw(Canvas(bitmap))
            bitmap
        }.getOrNull()
    }

    private companion object {
        const val PICK_WAIT_MS = 600L
    }
}
