package glass.relay.app.telemetry

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import glass.relay.bridge.diagnostics.AppEventKind
import glass.relay.bridge.diagnostics.AppEventValue
import glass.relay.bridge.diagnostics.TapPatterns
import glass.relay.bridge.diagnostics.TapQuiet
import java.lang.ref.WeakReference
import kotlin.math.hypot

/**
 * The view half of the tap telemetry.
 *
 * Watches the raw touch events and hands each finished press to [TapPatterns], which finds rage and
 * dead tap patterns. Whether the window's keyboard was up is read here, when the touch goes down.
 * The hitch watch is told when a touch goes down, moves past [SCROLL_DP], and ends.
 */
object TapWatch {
    /** A touch that travels farther than this stops being a tap: it has become a scroll. */
    private const val SCROLL_DP = 8.0

    private val patterns = TapPatterns()
    /**
     * A change in keyboard or secure-field state also counts as an answer to the latest press, at
     * the time of the change.
     */
    private val quiet = TapQuiet().also { q ->
        q.onChange = {
            patterns.setQuiet(it)
            Telemetry.events.setKeyboardUp(it)
            answered()
        }
    }
    private val main = Handler(Looper.getMainLooper())
    private var window: WeakReference<Activity>? = null
    private var density = 1f
    private var pending: Runnable? = null

    /** The touch currently down, if any. */
    private var down: Down? = null

    private class Down(val x: Float, val y: Float, val beganMs: Long, val screen: String?) {
        var travel = 0.0
    }

    /** Called for each touch event of [activity]; a press is handed to the patterns when it ends, not when it starts. */
    fun touch(activity: Activity, event: MotionEvent) {
        // Density is read on every event so that travel and positions stay in dp if the display
        // density changes.
        density = activity.resources.displayMetrics.density
        // The activity is held weakly so this object cannot keep a finished activity alive. The
        // reference is replaced only when a different activity sends events.
        if (window?.get() !== activity) window = WeakReference(activity)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                keyboard(activity)
                // eventTime uses the uptime clock, the same clock as SystemClock.uptimeMillis in
                // answered() and schedule(), so these times can be compared.
                down = Down(event.x, event.y, event.eventTime, Telemetry.events.currentScreen)
                Telemetry.hitch.touchDown()
            }
            // Travel keeps the farthest distance reached. A finger that goes 12 dp out and comes
            // back to 2 dp still has travel 12, so it counts as a scroll.
            MotionEvent.ACTION_MOVE -> down?.let { movedFrom ->
                movedFrom.travel = maxOf(
                    movedFrom.travel,
                    hypot(
                        (event.x - movedFrom.x).toDouble(),
                        (event.y - movedFrom.y).toDouble(),
                    ) / density,
                )
                // The hitch watch is told on every move past the limit, not only on the first one.
                if (movedFrom.travel > SCROLL_DP) {
                    Telemetry.hitch.touchMoved()
                }
            }
            MotionEvent.ACTION_UP -> down?.let { ended ->
                down = null
                Telemetry.hitch.touchUp()
                // The lift point is measured as well, since a press can end with no move event
                // before it.
                ended.travel = maxOf(
                    ended.travel,
                    hypot(
                        (event.x - ended.x).toDouble(),
                        (event.y - ended.y).toDouble(),
                    ) / density,
                )
                // Positions are in dp, so the patterns see the same distances on every screen
                // density.
                patterns.ended(
                    TapPatterns.Touch(
                        ended.x.toDouble() / density,
                        ended.y.toDouble() / density,
                        ended.beganMs,
                        event.eventTime,
                        ended.travel,
                        TapPatterns.Target.Content,
                        ended.screen,
                    ),
                )
                schedule()
            }
            // A cancelled touch or a second finger ends the press without counting it.
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_DOWN -> {
                down = null
                Telemetry.hitch.touchUp()
            }
        }
    }

    /** A control's handler ran, so this press was answered. */
    fun answered() {
        patterns.answered(SystemClock.uptimeMillis())
    }

    /** Cancels the pending check and reports whatever patterns are still open. */
    fun flush() {
        pending?.let { main.removeCallbacks(it) }
        pending = null
        report(patterns.flush())
    }

    private fun keyboard(activity: Activity) {
        val insets = ViewCompat.getRootWindowInsets(activity.window.decorView)
        quiet.keyboard(insets?.isVisible(WindowInsetsCompat.Type.ime()) == true)
    }

    /** Tells the quiet tracker whether the secure field [token] is shown. */
    fun secureField(token: Any, shown: Boolean) = quiet.secureField(token, shown)

    private fun schedule() {
        pending?.let { main.removeCallbacks(it) }
        pending = null
        // When the patterns have nothing due, no check is left pending.
        val due = patterns.nextDueMs ?: return
        val tick = Runnable {
            pending = null
            // Re-read the keyboard: it may have changed since the touch went down.
            window?.get()?.takeUnless { it.isFinishing || it.isDestroyed }?.let { keyboard(it) }
            report(patterns.due(SystemClock.uptimeMillis(), Telemetry.events.currentScreen))
            // The check reschedules itself until the patterns report nothing due.
            schedule()
        }
        pending = tick
        // A due time that has already passed runs at once instead of getting a negative delay.
        main.postDelayed(tick, maxOf(0L, due - SystemClock.uptimeMillis()))
    }

    private fun report(findings: List<TapPatterns.Finding>) {
        for (finding in findings) when (finding) {
            is TapPatterns.Finding.Rage -> Telemetry.events.record(
                AppEventKind.GestureRage,
                finding.screen,
                fields = mapOf("n" to AppEventValue.count(finding.n)),
            )

            is TapPatterns.Finding.Dead -> Telemetry.events.record(
                AppEventKind.GestureDead,
                finding.screen,
                fields = mapOf("n" to AppEventValue.count(finding.n)),
            )
        }
    }
}
