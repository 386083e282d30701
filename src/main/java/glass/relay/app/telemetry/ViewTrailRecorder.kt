package glass.relay.app.telemetry

import android.os.Handler
import android.os.Looper
import glass.relay.bridge.diagnostics.ViewTrail

/**
 * Binds a [ViewTrail] to the clock and the main looper: the value it holds is handed to [record]
 * once it has settled, or when flushed.
 */
class ViewTrailRecorder<T : Any>(private val record: (T) -> Unit) {
    private val trail = ViewTrail<T>()
    private val main = Handler(Looper.getMainLooper())

    /** The pending settle check, if any. */
    private var check: Runnable? = null

    /** Reports a seen value; when the trail takes it, a settle check is (re)scheduled. */
    fun saw(value: T) {
        // Only values the trail takes restart the check. Other values leave the pending check as
        // it is.
        if (!trail.saw(value, System.currentTimeMillis())) return
        // Each taken value pushes the record back. Values taken at 0 and 200 ms give one check at
        // 460 ms.
        check?.let(main::removeCallbacks)
        val next = Runnable {
            check = null
            trail.due(System.currentTimeMillis())?.let(record)
        }
        check = next
        main.postDelayed(next, 260L)
    }

    /** Cancels the pending check and hands the held value to the record now. */
    fun flush() {
        check?.let(main::removeCallbacks)
        check = null
        trail.flush()?.let(record)
    }

    /** Flushes, then starts the trail over. */
    fun flushAndForget() {
        // Flushing before reset keeps the held value from being dropped.
        flush()
        trail.reset()
    }
}
