package glass.relay.bridge.diagnostics

import glass.relay.bridge.meet.MeetChapter
import glass.relay.bridge.meet.MeetOutcome

/**
 * Brackets one meet chapter from its beginning to its end, and keeps the time to first words for
 * each.
 */
class MeetChapterTrace {

    private val opened = HashMap<MeetChapter, Long>()
    private val spoke = HashMap<MeetChapter, Long>()

    /** A chapter began; start its clock. */
    fun begin(chapter: MeetChapter, fid: String?, atMs: Long): AppEvent.Draft {
        // Beginning again resets the clock and drops first words from an earlier run, so they are
        // not credited here.
        opened[chapter] = atMs
        spoke.remove(chapter)

        return AppEvent.Draft(
            kind = AppEventKind.MeetChapter,
            name = chapter.wire,
            fid = MeetEvents.frameId(fid),
            fields = mapOf("phase" to AppEventValue.Id("begin")),
        )
    }

    /** The box said something. Only the first time counts as first words. */
    fun firstWords(chapter: MeetChapter, atMs: Long) {
        // Words with no open chapter are ignored.
        val began = opened[chapter] ?: return
        // Later words never replace the first delay.
        if (spoke.containsKey(chapter)) return
        // A clock that steps backwards gives 0, never a negative delay.
        spoke[chapter] = (atMs - began).coerceAtLeast(0)
    }

    /** Whether the box is known to have said something during this chapter. */
    fun heardFirstWords(chapter: MeetChapter): Boolean = spoke.containsKey(chapter)

    /** [chapter] finished with [outcome]; end it. */
    fun end(chapter: MeetChapter, outcome: MeetOutcome, atMs: Long): AppEvent.Draft {
        // Both entries are removed so the chapter can begin afresh; an end without a begin still
        // logs, just without ms.
        val began = opened.remove(chapter)
        val speech = spoke.remove(chapter)

        return AppEvent.Draft(
            kind = AppEventKind.MeetChapter,
            name = chapter.wire,
            outcome = outcome(outcome),
            ms = began?.let { (atMs - it).coerceAtLeast(0) },
            fields = buildMap {
                put("phase", AppEventValue.Id("end"))
                if (speech != null) put("first_words_ms", AppEventValue.Whole(speech))
            },
        )
    }

    companion object {
        fun outcome(outcome: MeetOutcome): AppEventOutcome = when (outcome) {
            MeetOutcome.DONE -> AppEventOutcome.Ok
            MeetOutcome.SKIPPED -> AppEventOutcome.Skipped
            MeetOutcome.FAILED -> AppEventOutcome.Failed
            MeetOutcome.LATER -> AppEventOutcome.Later
        }
    }
}
