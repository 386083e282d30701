package glass.relay.bridge.meet

import glass.relay.bridge.accounts.Said
import glass.relay.bridge.computers.ComputerTitle
import glass.relay.bridge.computers.JoinedComputer

/** The work chapter's decisions — what it SAYS and what the eye does with it. */
object MeetWorkScreen {
    private const val LIVE_KEY = "meet_work_live"
    const val SEE_WHAT_I_MADE_KEY = "meet_work_see_what_i_made"
    const val MADE_FOR_YOU_KEY = "meet_work_made_for_you"
    const val WATCH_IT_WORK_KEY = "meet_work_watch_it_work"
    const val OPEN_KEY = "meet_work_open"
    const val OVERLINE_KEY = "meet_work_overline"
    const val TITLE_KEY = "meet_work_title"
    const val PLANNING_KEY = "meet_work_planning"
    const val CONNECTING_KEY = "meet_work_connecting"
    const val CANT_SHOW_KEY = "meet_work_cant_show"
    const val OPENING_KEY = "meet_work_opening"

    /** How long the screen waits for a plan before it shows nothing below the window. */
    const val PLAN_WAIT_MS = 60_000L

    /** What the heading line SAYS, and whether it sits on one line:
        the work's own title, else the card's job line (on one line),
        else the default title. */
    fun heading(work: MeetWork?, card: MeetCard?): Heading {
        val title = work?.title
        // The work's title wins over the card's job line even when the card has a task.
        if (title != null) return Heading(Said.Box(title), false)
        val line = jobLine(card)
        if (line != null) return Heading(Said.Box(line), true)
        return Heading(Said.Key(TITLE_KEY), false)
    }

    data class Heading(val line: Said, val oneLine: Boolean)

    /** The job as the LINE it always was: the moment card's task,
        trimmed — null when there's no real task. */
    fun jobLine(card: MeetCard?): String? =
        (card as? MeetCard.Work)?.task?.trim()?.takeIf { it.isNotEmpty() }

    /** The opening words while the window waits; none once the run has ended. */
    fun windowWait(ended: Boolean): String? =
        if (ended) null else OPENING_KEY

    /** The words on the live window's eyelid: AI BROWSER when no computer
        is named, otherwise the computer's name and whose it is (a Mac or
        a computer), with LIVE added while it runs. */
    fun windowTitles(computer: String?, live: Boolean): List<Said> {
        // The name is trimmed first, so a whitespace-only name counts as no computer, matching
        // computerless.
        val r = computer?.trim().orEmpty()
        if (r.isEmpty()) {
            return if (live) listOf(Said.Key("meet_work_live_in_ai_browser"), Said.Key(LIVE_KEY))
            else listOf(Said.Key("meet_work_ai_browser"))
        }
        val name = ComputerTitle.of(r)
        val mac = name.lowercase().contains("mac")
        return if (live) listOf(
            Said.Key("meet_work_live_on", name),
            Said.Key(if (mac) "meet_work_live_on_your_mac" else "meet_work_live_on_your_computer"),
            Said.Key(LIVE_KEY),
        )
        else listOf(Said.Box(name), Said.Key(if (mac) "meet_work_your_mac" else "meet_work_your_computer"))
    }

    /** What the window's eyelid SAYS right now — CANT_SHOW or CONNECTING
        while connecting, the waiting line otherwise, nothing without one. */
    fun windowWords(waiting: String?, connecting: Boolean, cantShow: Boolean = false): String? =
        if (waiting == null) null else if (connecting && cantShow) CANT_SHOW_KEY else if (connecting) CONNECTING_KEY else waiting

    /** No computer here, none joined, one can be added, and not in review. */
    fun offersComputer(meeting: String?, joined: Int, canAdd: Boolean, review: Boolean): Boolean = computerless(meeting) && joined == 0 && canAdd && !review

    /**
     * A whitespace-only name counts as no computer.
     */
    fun computerless(computer: String?) = computer == null || computer.isBlank()

    /** What the screen offers when the meeting has no computer. */
    sealed class ComputerOffer {
        data object None : ComputerOffer()

        data class NotAnswering(
            val lineKey: String,
        ) : ComputerOffer()

        data object Connect : ComputerOffer()
    }

    /** With no computer in the meeting (and not in review): a joined computer
        that isn't an appliance — the first unreachable one, else the first —
        gets a not-answering line; otherwise connecting one is offered when
        listed and allowed. */
    fun computerOffer(meeting: String?, joined: List<JoinedComputer>, listed: Boolean, canAdd: Boolean, review: Boolean): ComputerOffer {
        if (!computerless(meeting) || review) return ComputerOffer.None
        val computers = joined.filter { !it.isAppliance }
        // Appliances are dropped first, so a list of only appliances falls through to the Connect
        // check.
        val computer = computers.firstOrNull { !it.reachable } ?: computers.firstOrNull()
        // Any non-appliance joined computer, reachable or not, yields NotAnswering, and this comes
        // before Connect.
        return computer?.let { ComputerOffer.NotAnswering(notAnswering(it.name)) }
            ?: if (listed && canAdd) ComputerOffer.Connect else ComputerOffer.None
    }

    /**
     * This is the same case-insensitive "mac" test on the titled name that windowTitles uses, so
     * both wordings agree.
     */
    fun notAnswering(name: String): String = if (ComputerTitle.of(name).lowercase().contains("mac")) MAC_NOT_ANSWERING_KEY else COMPUTER_NOT_ANSWERING_KEY

    const val COMPUTER_NOT_ANSWERING_KEY = "meet_work_computer_not_answering"
    const val MAC_NOT_ANSWERING_KEY = "meet_work_mac_not_answering"

    const val CONNECT_COMPUTER_KEY = "meet_connect_computer"

    fun takesOver(current: MeetChapter?, allSet: Boolean): Boolean = current == MeetChapter.WORK && !allSet

    /** What goes under the window: the plan, a planning wait, a wait for
        the card, or nothing. */
    sealed class Below {
        data object Planning : Below()

        data object BoxWait : Below()

        data object Nothing : Below()

        data class Plan(
            val rows: List<Row>,
        ) : Below()
    }

    data class Row(
        val id: String,
        val title: String,
        val state: MeetWork.Step.State,
        val current: Boolean,
        val breathes: Boolean,
    )

    fun below(work: MeetWork?, result: MeetWork.Result?, cardHere: Boolean, ended: Boolean, waitedMs: Long): Below = when {
        /**
         * A non-empty plan wins even after a result or the end, and is then shown still, since
         * running needs no result and no end. work is non-null here because its plan is non-empty.
         */
        !work?.plan.isNullOrEmpty() -> Below.Plan(rows(work!!.plan, running = result == null && !ended))
        result != null || ended -> Below.Nothing
        !cardHere -> Below.BoxWait
        /**
         * Under 60 000 ms the planning wait shows; from 60 000 ms on, nothing does.
         */
        waitedMs < PLAN_WAIT_MS -> Below.Planning
        else -> Below.Nothing
    }

    /** The window breathes only when nothing below it does: a plan with
        no breathing row, or nothing at all. */
    fun windowBreathes(below: Below): Boolean = when (below) {
        is Below.Plan -> below.rows.isEmpty() || below.rows.all { it.breathes.not() }
        Below.Planning, Below.BoxWait -> false
        Below.Nothing -> true
    }

    /** The plan as rows; while running, the first step being done breathes. */
    fun rows(plan: List<MeetWork.Step>, running: Boolean): List<Row> {
        // This picks the first DOING step only. It is null when not running, which no String id
        // can equal.
        val current = if (running) plan.find { it.state == MeetWork.Step.State.DOING }?.id else null
        return plan.map { step ->
            val spoken = running && step.state == MeetWork.Step.State.DOING
            // Row takes current fourth and breathes fifth. While running, every DOING step is
            // current, but only the step whose id matches the first DOING step breathes. So two
            // DOING steps are both current and one breathes. When not running, no row is current
            // or breathing.
            Row(step.id, step.title, step.state, spoken, step.id == current)
        }
    }

    /** The AI's activity feed — only while the work runs: newest last,
        older ones fade, two rows when compact and three otherwise. */
    fun feedRows(compact: Boolean): Int = if (compact) 2 else 3

    fun feed(activity: List<MeetActivity>, running: Boolean, compact: Boolean = true): List<FeedRow> {
        // When not running the feed is empty, however much activity there is.
        if (!running) return emptyList()
        val last = activity.takeLast(feedRows(compact))
        // Index 0 is the oldest kept item. With five items and compact set, the last two are kept
        // and index 1 is the newest.
        return last.mapIndexed { i, item -> FeedRow(item.id, item.kind, item.text, i == last.size - 1, MeetWait.stepOpacity(i, last.size)) }
    }

    data class FeedRow(val id: String, val kind: MeetActivity.Kind, val text: String, val newest: Boolean, val opacity: Double)

    /** The spoken key for a step's state. */
    fun spokenKey(state: MeetWork.Step.State): String = when (state) {
        MeetWork.Step.State.TODO -> "meet_work_step_todo"
        MeetWork.Step.State.DOING -> "meet_work_step_doing"
        MeetWork.Step.State.DONE -> "meet_work_step_done"
    }

    /** The result, once all is set and it hasn't been opened yet. */
    fun lateResult(result: MeetWork.Result?, allSet: Boolean, opened: Boolean): MeetWork.Result? = if (result != null && allSet && !opened) result else null

    /** The work's own result, else the moment card's result when its
        title isn't blank. */
    fun result(work: MeetWork?, card: MeetCard?): MeetWork.Result? = work?.result ?: (card as? MeetCard.Work)?.result?.takeIf { it.title.trim().isNotEmpty() }?.let { cardResult ->
        MeetWork.Result(cardResult.title.trim(), url = cardResult.url)
    }
}
