package glass.relay.bridge.meet

import glass.relay.bridge.diagnostics.AppAct

/**
 * Stamps [MeetJournal.chapterStarted] / [MeetJournal.chapterEnded], adding the seconds a chapter
 * stayed open when its start was recorded here.
 */
class MeetChapterClock {
    /**
     * Start times are kept only until the matching end. A repeated start overwrites the earlier
     * time.
     */
    private val opened = mutableMapOf<MeetChapter, Long>()

    fun start(chapter: MeetChapter, mode: MeetMode, atMs: Long): AppAct {
        opened[chapter] = atMs
        return MeetJournal.chapterStarted(chapter = chapter, mode = mode, atMs = atMs)
    }

    fun end(chapter: MeetChapter, outcome: MeetOutcome, atMs: Long): AppAct {
        // An end with no recorded start, or a second end, gives null seconds because remove
        // forgets the start.
        val durationSeconds = opened.remove(chapter)?.let { MeetJournal.seconds(it, atMs) }
        return MeetJournal.chapterEnded(
            chapter = chapter,
            outcome = outcome,
            seconds = durationSeconds,
            atMs = atMs,
        )
    }
}
