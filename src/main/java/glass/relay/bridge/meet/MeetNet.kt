package glass.relay.bridge.meet

/**
 * How long the room waits before it stands, read off whether the guide is speaking.
 *
 * With a line heard, the room waits a while after the line ends; with no line starting soon after
 * the room opened, it stands after a shorter floor. A hard ceiling caps the wait either way, and a
 * room heard before stands at once. Once standing, it stays standing.
 */
internal class MeetNet(
    /** When the room opened. */
    val openedAtMs: Long = 0L,
    chapter: MeetChapter? = null,
    private val heardBefore: Boolean = false,
) {
    /** When the guide's line began, if it did. */
    var lineStartedAtMs: Long? = null
        private set

    /** When the line ended, if it did. */
    var lineEndedAtMs: Long? = null
        private set

    /** Since when the speaker has been quiet after the line began; the line ends after
     *  LINE_ENDS_AFTER_QUIET_MS of quiet. */
    private var quietSinceMs: Long? = null

    /** Whether the wait has ended for good. */
    private var stood = false

    /** The wait after the line ends; shorter for the earbuds chapter. */
    private val afterLineWaitMs = if (chapter == MeetChapter.EARBUDS) EARBUDS_AFTER_LINE_MS else AFTER_LINE_MS

    /** How long to wait for a line to start at all; shorter for the earbuds chapter. */
    private val noLineWaitMs = if (chapter == MeetChapter.EARBUDS) EARBUDS_NO_LINE_MS else NO_LINE_MS

    fun observe(speaking: Boolean, nowMs: Long): Boolean {
        // Once the line has ended, or the room stands, speech is no longer tracked.
        if (lineEndedAtMs == null && !stood) {
            if (speaking) {
                // Speech only counts as the line when it starts before the no-line wait. Later
                // speech leaves no line, and the room stands at the floor.
                if (lineStartedAtMs == null && nowMs - openedAtMs < noLineWaitMs) {
                    lineStartedAtMs = nowMs
                }
                // Any speech resets the quiet timer, so pauses shorter than
                // LINE_ENDS_AFTER_QUIET_MS do not end the line.
                quietSinceMs = null
            } else if (lineStartedAtMs != null) {
                // The end is backdated to when the quiet began. Example: quiet from 20.0 s is seen
                // at 21.5 s, so the line ends at 20.0 s and the room stands at 30.0 s (23.0 s for
                // earbuds).
                quietSinceMs?.let { since ->
                    if (nowMs - since >= LINE_ENDS_AFTER_QUIET_MS) lineEndedAtMs = since
                } ?: run { quietSinceMs = nowMs }
            }
        }
        // Ending is latched: once the room stands it does not hide again because talk resumed later.
        if (!stood && due(nowMs)) stood = true
        return stood
    }

    /** Whether the room stands now, without latching it. */
    fun stands(nowMs: Long): Boolean = stood || due(nowMs)

    private fun due(nowMs: Long): Boolean {
        if (heardBefore) return true
        // The ceiling applies even mid-line, so talk still running at 45 s stands the room.
        if (nowMs - openedAtMs >= CEILING_MS) return true
        lineEndedAtMs?.let { return nowMs - it >= afterLineWaitMs }
        // A line that started but has not ended leaves only the ceiling or heardBefore to stand
        // the room.
        return lineStartedAtMs == null && nowMs - openedAtMs >= noLineWaitMs
    }

    companion object {
        /** The longest the room waits after opening, line or not. */
        const val CEILING_MS = 45_000L

        /** With no line started this soon after opening, the room stands. */
        const val NO_LINE_MS = 15_000L

        /** How long after a heard line ends the room stands. */
        const val AFTER_LINE_MS = 10_000L

        /** AFTER_LINE_MS for the earbuds chapter. */
        const val EARBUDS_AFTER_LINE_MS = 3_000L

        /** NO_LINE_MS for the earbuds chapter. */
        const val EARBUDS_NO_LINE_MS = 6_000L

        /** How long the speaker must be quiet for the line to count as ended. */
        const val LINE_ENDS_AFTER_QUIET_MS = 1_500L

        /** The room shows when it stands and the camera is not at work. */
        fun shows(stands: Boolean, cameraAtWork: Boolean): Boolean = stands && !cameraAtWork
    }
}
