package glass.relay.bridge.diagnostics

// Scroll jank: how long the frames of a scroll ran past their budget, per second of scrolling.
class HitchMeter(
    private val nowMs: () -> Long,
) {
    data class Report(val msPerSecond: Double, val scrollMs: Long, val frames: Int)

    // Frame cost past budget, summed; and scroll time, summed - both in ns. Guarded by lock because
    // frames and reports may arrive on different threads.
    private val lock = Any()
    private var hitchNs: Long = 0
    private var scrollNs: Long = 0
    private var frames: Int = 0
    private var fingerDown = false
    private var scrollingUntil = NOT_SCROLLING

    // The phone's input, not the view's motion.
    fun touchDown() = synchronized(lock) { fingerDown = true }

    fun touchMoved() = synchronized(lock) {
        fingerDown = true
        // MAX_VALUE marks a scroll with no end yet. The lift turns it into a deadline.
        scrollingUntil = Long.MAX_VALUE
    }

    // The fling's tail is real scrolling: it is what the finger set in motion, so frames keep
    // counting for FLING_MS after the lift.
    fun touchUp() = synchronized(lock) {
        fingerDown = false
        // A tap with no move grants no fling time.
        if (scrollingUntil == Long.MAX_VALUE) scrollingUntil = nowMs() + FLING_MS
    }

    // One frame, counted only if something was scrolling at the time.
    fun frame(totalNs: Long, expectedNs: Long): Unit = synchronized(lock) {
        // NOT_SCROLLING is MIN_VALUE, so outside a scroll, or past the fling deadline, every frame
        // is dropped.
        if (scrollingUntil != Long.MAX_VALUE && nowMs() > scrollingUntil) return
        if (expectedNs <= 0 || totalNs <= 0) return
        // A 25 ms frame on a 16 ms budget adds 9 ms of hitch and 25 ms of scroll. A 10 ms frame
        // adds 0 of hitch and 16 of scroll.
        hitchNs += (totalNs - expectedNs).coerceAtLeast(0)
        scrollNs += totalNs.coerceAtLeast(expectedNs) // a frame at least its budget of scroll; slow frames are scroll time too
        frames += 1
    }

    // Null below minScrollMs. Hitch time is divided by the summed frame time rather than wall-clock
    // time, so idle gaps between flings do not dilute the rate. Resets the counters either way.
    fun report(minScrollMs: Long = MIN_SCROLL_MS): Report? = synchronized(lock) {
        val ms = scrollNs / 1_000_000
        // scrollNs > 0 guards the division when minScrollMs is zero or less.
        val result = if (ms >= minScrollMs && scrollNs > 0) {
            // 90 ms past budget over 3 s of frames gives 30.0 ms per second.
            val msPerSecond = (hitchNs / 1_000_000.0) / (scrollNs / 1_000_000_000.0)
            // Truncated to two decimals
            Report(msPerSecond = (msPerSecond * 100).toLong() / 100.0, scrollMs = ms, frames = frames)
        } else null
        hitchNs = 0
        scrollNs = 0
        frames = 0
        // The next period is accounted from zero: with no finger down, frames from the tail of a
        // scroll this period reported are not counted in the next one.
        if (!fingerDown) scrollingUntil = NOT_SCROLLING
        return result
    }

    companion object {
        const val MIN_SCROLL_MS = 1_000L
        // How long after the finger lifts frames still count as scrolling.
        const val FLING_MS = 1_200L
        private const val NOT_SCROLLING = Long.MIN_VALUE
    }
}
