package glass.relay.bridge.link

/**
 * The record of a restart this client was told was coming.
 *
 * A window of silence is opened at the moment of knowing and closed only by
 * the return, or by the deadline running out.
 */
object PlannedRestart {
    /** What a frame that does not say how long gets. */
    const val DEFAULT_S = 90L

    /**
     * The most that is believed of a figure a connector hands back. The
     * window's deadline is the asked figure, capped at this, plus the grace.
     */
    const val MAX_S = 300L
    const val GRACE_MS = 60_000L

    /**
     * Zero means no window, since any positive now is not below it.
     */
    private var until = 0L
    private val lock = Any()

    /**
     * Open the window for a restart in `expectS` seconds — the figure the
     * connector reported, when it did.
     */
    fun heard(expectS: Long?, nowMs: Long) {
        // A null, zero or negative figure falls back to 90 s, and anything above 300 is cut to
        // 300. For example, 600 heard at nowMs 0 gives until = 300_000 + 60_000 = 360_000.
        val asked = (expectS?.takeIf { it > 0 } ?: DEFAULT_S).coerceAtMost(MAX_S)

        // A window already open further out is never shortened.
        val ends = nowMs + asked * 1000 + GRACE_MS
        // The compare and the set happen under one lock, so concurrent calls cannot shrink a
        // longer window.
        synchronized(lock) {
            if (ends > until) until = ends
        }
    }

    fun active(nowMs: Long): Boolean = synchronized(lock) { nowMs < until }

    /** The return arrived, or the deadline ran out: the next loss is a real one. */
    fun over() = synchronized(lock) { until = 0 }

    /**
     * Whether an area should be quiet, rather than say the link is down.
     *
     * Only the areas in [BOX_AREAS], and only while the window is open.
     */
    fun silences(area: String, nowMs: Long): Boolean = area in BOX_AREAS && active(nowMs)

    /**
     * Areas outside this set still report a lost link during a planned restart.
     */
    val BOX_AREAS = setOf("link", "conversation", "work", "capture", "attach", "meet")
}
