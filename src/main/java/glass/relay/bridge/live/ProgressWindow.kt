package glass.relay.bridge.live

/**
 * The window a progress arc animates inside.
 */
sealed class ProgressWindow {

    /** No window is known. */
    data object Unknown : ProgressWindow()

    /**
     * Inside a known window: the arc is drawn from [fromMs] to [toMs].
     */
    data class Running(val fromMs: Long, val toMs: Long) : ProgressWindow() {
        /** The fraction of the window elapsed at [nowMs], in thousandths, capped at 999. */
        fun perMille(nowMs: Long): Int {
            // A zero or negative span would divide by zero, so such a window reports 0.
            val span = toMs - fromMs
            if (span <= 0L) return 0
            val elapsed = (nowMs - fromMs).coerceAtLeast(0L)
            // From 1000 to 3000 at 1500 gives 250; a time before fromMs counts as 0, and the cap
            // keeps Running below 1000.
            return ((elapsed * 1000L) / span).toInt().coerceIn(0, 999)
        }
    }

    /** Past any known window, since [sinceMs]. */
    data class Overrun(val sinceMs: Long) : ProgressWindow()

    /** Finished: the arc stops. */
    data object Finished : ProgressWindow()
}
