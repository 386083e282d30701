package glass.relay.bridge.meet

/**
 * Reopens the voice turn on its own after a short quiet once the previous
 * turn closed, at most [MAX_TRIES] times per [WINDOW_MS].
 */
class MeetVoiceReopen {
    /**
     * Times of recent reopenings, pruned to WINDOW_MS on each attempt.
     */
    private val tries = mutableListOf<Long>()
    private var closedAtMs: Long? = null

    data class Watch(
        val mode: MeetMode,
        val conversationOpen: Boolean,
        val turnOpen: Boolean,
        val opening: Boolean = false,
        val openedSinceAsk: Boolean,
        val faulted: Boolean = false,
        val availability: VoiceAvailability? = null,
        val inFront: Boolean = true,
        val audioTaken: Boolean = false,
        val chapter: glass.relay.bridge.meet.MeetChapter? = null,
        val closedOnPurpose: Boolean = false,
        val nowMs: Long,
    )

    /** True when the next turn should open now. Counts it when true. */
    fun next(watch: Watch): Boolean {
        val wanted = watch.mode == MeetMode.VOICE && watch.conversationOpen &&
            !watch.turnOpen && !watch.opening && watch.openedSinceAsk && !watch.faulted &&
            watch.inFront && !watch.audioTaken &&
            watch.chapter != glass.relay.bridge.meet.MeetChapter.PLAY &&
            // A close we asked for is not reopened.
            !watch.closedOnPurpose &&
            // Nor is one while voice is down, out of credit or refused.
            watch.availability != VoiceAvailability.DOWN &&
            watch.availability != VoiceAvailability.NO_CREDIT &&
            watch.availability != VoiceAvailability.REFUSED
        if (!wanted) {
            // Any unwanted watch restarts the quiet, so it counts from when every condition last
            // became true.
            closedAtMs = null
            return false
        }
        val closedAt = closedAtMs ?: watch.nowMs
        closedAtMs = closedAt
        /**
         * A first wanted watch at 10_000 can reopen at 11_500 at the earliest.
         */
        if (watch.nowMs - closedAt < AFTER_MS) return false
        tries.removeAll { watch.nowMs - it >= WINDOW_MS }
        /**
         * At the cap the quiet start is kept, so a turn opens as soon as the oldest try ages out.
         */
        if (tries.size >= MAX_TRIES) return false
        tries.add(watch.nowMs)
        /**
         * The next reopen waits a fresh quiet period.
         */
        closedAtMs = null
        return true
    }

    companion object {
        // Quiet after a close before the next turn opens.
        const val AFTER_MS = 1_500L
        const val WINDOW_MS = 60_000L
        const val MAX_TRIES = 3
    }
}
