package glass.relay.app.telemetry

import android.app.Activity
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Process
import android.view.Window
import java.util.WeakHashMap
import kotlin.ranges.coerceAtLeast

/**
 * Real frame deltas from every Activity window → [Telemetry.hitch].
 *
 * Frame metrics are read by numeric id; the deadline metric exists from API 31,
 * older devices fall back to the display refresh period.
 */
object FrameWatch {

    /** FrameMetrics ids: total duration, and deadline (API 31+). */
    private const val METRIC_TOTAL_DURATION = 8
    /**
     * Read only on API 31+; the version check in the listener keeps it away from older devices.
     */
    private const val METRIC_DEADLINE = 13

    /**
     * One shared background thread, started on first attach, delivers every window's callbacks off
     * the main thread. It is never quit.
     */
    private val thread by lazy {
        HandlerThread("relay-frames", Process.THREAD_PRIORITY_BACKGROUND).apply { start() }
    }

    private val listeners =
        WeakHashMap<Window, Window.OnFrameMetricsAvailableListener>()

    fun attach(activity: Activity) {
        val window = activity.window ?: return
        // WeakHashMap is not thread-safe; one lock covers the check and the put.
        synchronized(listeners) {
            // A window already watched is not registered twice, so each frame is counted once.
            if (window in listeners) return
            val l = Window.OnFrameMetricsAvailableListener { _, m, _ ->
                val total = m.getMetric(METRIC_TOTAL_DURATION)
                val deadline = if (Build.VERSION.SDK_INT >= 31) m.getMetric(METRIC_DEADLINE)
                               else refreshNs(activity)
                Telemetry.hitch.frame(total, deadline)
            }
            // The listener is stored only when registration succeeded, so detach never removes one
            // that was never added.
            runCatching { window.addOnFrameMetricsAvailableListener(l, Handler(thread.looper)) }
                .onSuccess { listeners[window] = l }
        }
    }

    fun detach(activity: Activity) {
        val window = activity.window ?: return
        synchronized(listeners) {
            val l = listeners.remove(window) ?: return
            runCatching { window.removeOnFrameMetricsAvailableListener(l) }
        }
    }

    private fun refreshNs(activity: Activity): Long {
        val hz = if (Build.VERSION.SDK_INT >= 30) activity.display?.refreshRate else null
        // 120 Hz gives 8_333_333 ns. An unknown rate falls back to 60 Hz (16_666_666 ns), and
        // rates below 30 Hz count as 30, so the deadline never exceeds 33_333_333 ns.
        return (1_000_000_000.0 / (hz ?: 60f).coerceAtLeast(30f)).toLong()
    }
}
