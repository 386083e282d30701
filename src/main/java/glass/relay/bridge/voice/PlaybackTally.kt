package glass.relay.bridge.voice

/**
 * Counts what was actually spoken for one answer, slice by slice. A slice under another
 * answer id closes the open report and starts a fresh one.
 */
internal class PlaybackTally {
    private var answer: String? = null
    private var slices = 0
    private var speechMs = 0
    private var gaps = 0
    private var lastSeq = 0L
    private var firstAtMs = 0L
    private var route: PlaybackRoute = PlaybackRoute.None

    val open: String? get() = answer

    /**
     * Counts one heard slice. A slice under a new id first closes — and returns — the
     * report of the answer that was open.
     */
    fun played(slice: VoiceReplySlice, nowMs: Long, routeNow: PlaybackRoute): PlaybackReport? {
        // This must run before the open check below. take clears answer, so a new id then starts a
        // fresh report with this slice as its first.
        val finished = open?.takeIf { it != slice.answer }?.let { take(nowMs, routeNow) }
        if (answer == null) {
            answer = slice.answer
            firstAtMs = nowMs
            route = routeNow
            lastSeq = 0L
        }
        // A jump in the sequence is a hole in the answer: heard, but missing its middle.
        if (lastSeq > 0 && slice.seq > lastSeq + 1) gaps += (slice.seq - lastSeq - 1).toInt()
        // Seq 0 never moves the mark, so unnumbered slices never produce gaps.
        if (slice.seq > 0) lastSeq = slice.seq
        slices += 1
        speechMs += slice.speechMs
        return finished
    }

    /** Closes the open answer as an interruption, carrying how long it was on air. */
    fun cut(nowMs: Long, routeAtEnd: PlaybackRoute): PlaybackReport? {
        // Read before take, which clears the report. A clock that stepped backwards gives 0, not a
        // negative time.
        val startedAt = firstAtMs
        return take(nowMs, routeAtEnd)?.copy(interruptedMs = (nowMs - startedAt).coerceAtLeast(0))
    }

    fun take(nowMs: Long, routeAtEnd: PlaybackRoute): PlaybackReport? {
        // With nothing open, there is no report and nothing is reset.
        val id = answer ?: return null
        val report = PlaybackReport(
            answer = id,
            slices = slices,
            speechMs = speechMs,
            gaps = gaps,
            doneMs = nowMs - firstAtMs,
            route = route,
            routeAtEnd = routeAtEnd,
        )
        drop()
        return report
    }

    /** Forgets the open answer without reporting. */
    fun drop() {
        // firstAtMs and route are left as they are. played overwrites both when the next answer
        // opens.
        answer = null
        slices = 0
        speechMs = 0
        gaps = 0
        lastSeq = 0L
    }
}
