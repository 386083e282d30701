package glass.relay.bridge.meet

import glass.relay.bridge.accounts.Said

/** What the introduction shows while a chapter is still waiting on its answer,
 *  so the panel narrates what is happening instead of freezing in silence.
 *  Pure, so the decision can be tested without the glasses.
 *
 *  While the box works, step narration (or the built-in lines) holds. After
 *  [STILL_AFTER_MS] the panel says it is still working. At [RETRY_AFTER_MS] a
 *  retry is offered. Separately, the introduction re-asks QUIETLY once per
 *  panel ([asksAgainQuietly]) after [QUIET_ASK_AFTER_MS]. */
object MeetWait {

    /** Below this the step list or the built-in lines hold alone. */
    const val STILL_AFTER_MS = 20_000L

    /** Only after this is a retry offered. */
    const val RETRY_AFTER_MS = 90_000L

    /** One quiet re-ask per panel once it has waited this long unanswered. */
    const val QUIET_ASK_AFTER_MS = 65_000L

    /** How long one narration line holds before the next takes its place. */
    const val STEP_EVERY_MS = 3_000L

    /** What shows in the top. Strings ([Said], not resolved copy) because the
     *  view resolves them against the glasses' locale. */
    sealed class State {

        /** Keep the default line: nothing is being waited on. */
        data object None : State()

        /** The steps the box has reported so far. [still] is set once the
         *  panel has waited [MeetWait.STILL_AFTER_MS]; [retry] offers a retry
         *  once it has waited [MeetWait.RETRY_AFTER_MS]. */
        data class Steps(
            val steps: List<String>,
            val still: Said?,
            val retry: Boolean,
        ) : State()

        /** A single waiting line, used when there are no steps to show.
         *  [retry] offers a retry. */
        data class Waiting(val line: Said, val retry: Boolean) : State()
    }

    /** The chapters that need the box to have spoken before their panel can
     *  close. */
    fun boxPreflights(chapter: MeetChapter): Boolean = chapter in setOf(
        MeetChapter.CALLS, MeetChapter.CALENDAR,
        MeetChapter.TIMEBACK, MeetChapter.APPS, MeetChapter.FINANCE,
        MeetChapter.FITNESS, MeetChapter.PEOPLE, MeetChapter.PLAY,
    )

    /**
     * The chapters whose card is the box's answer, long enough to wait on and
     * narrate. [MeetChapter.CALLS] is not among them.
     */
    fun waitsOnTheBox(chapter: MeetChapter): Boolean = chapter in setOf(
        MeetChapter.KNOW,
        MeetChapter.PROGRESS,
        MeetChapter.WORK,
        MeetChapter.CALENDAR,
        MeetChapter.TIMEBACK,
        MeetChapter.APPS,
        MeetChapter.FINANCE,
        MeetChapter.FITNESS,
        MeetChapter.PEOPLE,
        MeetChapter.PLAY,
    )

    /**
     * Whether the introduction has anything to act on: the chapter is done,
     * or its card is on the board. People answers through [MeetPeople.read].
     */
    fun cardHere(chapter: MeetChapter, board: MeetBoard): Boolean {
        // A finished chapter counts as having its card, even when nothing for it is on the board.
        if (board.dones[chapter] != null) return true
        // PEOPLE never reads board.cards; whether its card is here depends only on
        // MeetPeople.read.
        if (chapter == MeetChapter.PEOPLE) return MeetPeople.read(board)
        return board.cards[chapter] != null
    }

    /** Whether this panel is due its one quiet re-ask: a box chapter still
     *  without its card, or a preflight chapter the box has not spoken on,
     *  after [QUIET_ASK_AFTER_MS]. */
    fun asksAgainQuietly(chapter: MeetChapter, cardHere: Boolean, waitedMs: Long, boxSpoke: Boolean = true): Boolean =
        (((waitsOnTheBox(chapter) && !cardHere) || (boxPreflights(chapter) && !boxSpoke))) &&
            waitedMs >= QUIET_ASK_AFTER_MS

    /**
     * @param cardHere whether the card has landed ([cardHere]).
     * @param waitedMs how long this panel has been up.
     * @param boxLine the box's latest action as plain text, if any -- shown
     *   while there are no steps yet and before [STILL_AFTER_MS].
     * @param boxSteps the row's step history, passed through [MeetState.steps].
     * @param name the owner name, used by [lookingLine].
     */
    fun of(
        chapter: MeetChapter,
        cardHere: Boolean,
        waitedMs: Long,
        boxLine: String?,
        boxSteps: List<String> = emptyList(),
        name: String,
        boxSpoke: Boolean = true,
        refused: Boolean = false,
    ): State {
        // A refused start always offers a retry.
        if (refused) return State.Waiting(Said.Key("meet_could_not_start"), retry = true)
        // CALLS only preflights, so it waits until the box has spoken. KNOW, PROGRESS and WORK
        // only wait on the box, so they wait until the card is here. The rest wait while either is
        // outstanding.
        val work = ((boxPreflights(chapter) && !boxSpoke) || (waitsOnTheBox(chapter) && !cardHere))
        if (!work) return State.None
        // Only the filtered history decides between Steps and Waiting. If it comes back empty, the
        // panel falls through to the single-line states.
        val history = MeetState.steps(boxSteps)
        if (history.isNotEmpty()) {
            // Every step the box has taken, with the still line beneath once
            // the panel has waited long enough.
            val still = if (waitedMs >= STILL_AFTER_MS) still(chapter) else null
            // The step list stays up from the first step onward. The still line joins it at 20 s,
            // and the retry is offered from 90 s.
            return State.Steps(history, still, waitedMs >= RETRY_AFTER_MS)
        }
        // No steps yet: past the still threshold, the still line.
        if (waitedMs >= RETRY_AFTER_MS) return State.Waiting(still(chapter), retry = true)
        if (waitedMs >= STILL_AFTER_MS) return State.Waiting(still(chapter), retry = false)
        // Otherwise the box's own line if it sent one, else the built-in
        // lines cycled every STEP_EVERY_MS.
        boxLine?.trim()?.takeIf { it.isNotEmpty() }?.let {
            // The line is trimmed, so a blank or whitespace-only box line counts as no line and
            // the built-in lines show instead.
            return State.Waiting(Said.Box(it), retry = false)
        }
        val lines = steps(chapter, name)
        // A negative wait is clamped to 0. Example: 7_500 ms with three lines gives 7_500 / 3_000
        // = 2, so the third line shows. At 9_000 ms it wraps back to the first.
        val index = (maxOf(0L, waitedMs) / STEP_EVERY_MS).toInt() % maxOf(1, lines.size)
        return State.Waiting(lines[index], retry = false)
    }

    /** The built-in waiting lines for each chapter. */
    fun steps(chapter: MeetChapter, name: String): List<Said> = when (chapter) {
        MeetChapter.KNOW -> listOf(
            Said.Key("meet_wait_know_projects"),
            Said.Key("meet_wait_know_sites"),
            Said.Key("meet_wait_know_working"),
        )
        MeetChapter.PROGRESS -> listOf(
            Said.Key("meet_wait_progress_reading"),
            Said.Key("meet_wait_progress_picking"),
        )
        MeetChapter.WORK -> listOf(
            Said.Key("meet_wait_work_choosing"),
            Said.Key("meet_wait_work_browser"),
        )
        // The other box chapters say one line, repeatedly.
        MeetChapter.CALENDAR -> listOf(Said.Key("meet_wait_calendar"))
        MeetChapter.TIMEBACK -> listOf(Said.Key("meet_wait_timeback"))
        MeetChapter.APPS -> listOf(Said.Key("meet_wait_apps"))
        MeetChapter.FINANCE -> listOf(Said.Key("meet_wait_finance"))
        MeetChapter.FITNESS -> listOf(Said.Key("meet_wait_fitness"))
        MeetChapter.PEOPLE -> listOf(Said.Key("meet_wait_people"))
        MeetChapter.PLAY -> listOf(Said.Key("meet_wait_play"))
        else -> listOf(lookingLine(name))
    }

    /** The generic "looking" line, carrying the owner name. */
    fun lookingLine(name: String): Said = Said.Key(LOOKING_KEY, name)

    /** The key of the generic "looking" line. */
    const val LOOKING_KEY = "meet_wait_looking"

    /** "Still working" line; KNOW has its own wording. */
    fun still(chapter: MeetChapter): Said =
        if (chapter == MeetChapter.KNOW) Said.Key("meet_wait_still_know")
        else Said.Key("meet_wait_still")

    /** How legible each step is: the newest is fully opaque, each older one
     *  fades by 0.17 starting from 0.8, never below 0.3. */
    fun stepOpacity(index: Int, count: Int): Double {
        // Example with count 5: index 4 is 1.0, then 0.80, 0.63 and 0.46, and index 0 would be
        // 0.29 but is raised to 0.30. An index at or past count counts as the newest.
        val back = maxOf(0, count - 1 - index)          // 0 = the newest
        if (back == 0) return 1.0
        return maxOf(0.30, 0.80 - 0.17 * (back - 1))
    }
}
