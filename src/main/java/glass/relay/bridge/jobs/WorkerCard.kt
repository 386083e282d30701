package glass.relay.bridge.jobs

import glass.relay.bridge.conversation.WorkStep

/**
 * One worker — a single step in the build.
 *
 * The card shows:
 *  - **title** — the session's title, falling back to the feed's title, then the result card's
 *    title, then the work's target.
 *  - **line** — what it's doing: getting started, working, waiting on you, and — once the run
 *    is done — what came out.
 *  - **since** — a moment to show ([sinceMs]), present only when there is one.
 *  - **watch** — the run a live card may watch ([watchJob]).
 *
 * [isFault] separates the red variant: a run that finished as failed. [runs] marks the card
 * that is working now.
 */
data class WorkerCard(
    val rowID: String,
    val title: String?,
    val phase: Phase,
    val stateWords: DoneOutcome? = null,
    val line: CardLine? = null,
    /** True only when [line] came from live run activity; finished runs have no such line. */
    val cutsLineInMiddle: Boolean = false,
    /** A moment to show; null when there is none. */
    val sinceMs: Long? = null,
    /** The run a live card may watch; only running cards set it. */
    val watchJob: String? = null,
) {
    /** The card's line: either what the work said, or a fixed state. */
    sealed class CardLine {
        data object Working : CardLine()
        data object GettingStarted : CardLine()
        data object WaitingOnYou : CardLine()
        data object Idle : CardLine()
        data class Outcome(val outcome: DoneOutcome) : CardLine()
        data class Said(val text: String) : CardLine()
    }

    /**
     * Whether the card is the *fault* variant — the run finished as failed. A run waiting on
     * the operator is [Phase.Waiting], not a fault.
     */
    val isFault: Boolean get() = (phase as? Phase.Finished)?.outcome == DoneOutcome.Failed

    /** Whether this is the "working now" run. */
    val runs: Boolean get() = phase == Phase.Running

    /** The card's phase. */
    sealed class Phase {
        /** The session is idle and has no result yet. */
        data object Idle : Phase()
        /** The run is working now. */
        data object Running : Phase()
        /** Running, but the feed's peer is unreachable. */
        data object Quiet : Phase()
        /** Operator input is holding the row; not a fault. */
        data object Waiting : Phase()
        data class Finished(val outcome: DoneOutcome) : Phase()
        /** The state couldn't be classified. */
        data object Unknown : Phase()
    }

    companion object {
        /**
         * Build the card for a [step], or null when it carries no work ([WorkStep.job] empty).
         *
         * [sessions], [feed] and [done] are matched by the step's row id. A running or waiting
         * state wins over a result card in [done]; the result card wins over everything else.
         */
        fun of(
            step: WorkStep,
            sessions: List<AgentSession>,
            feed: List<JobFeedEntry> = emptyList(),
            done: List<DoneCard> = emptyList(),
        ): WorkerCard? {
            // A blank or whitespace-only job gives no card.
            val rowID = step.job.trim().takeIf { it.isNotEmpty() } ?: return null
            val session = sessions.firstOrNull { it.rowID == rowID }
            val entry = feed.firstOrNull { it.rowID == rowID }
            // Result cards with an empty session never match a row.
            val result = done.firstOrNull { it.session.isNotEmpty() && jobRowID(it.session, it.computer) == rowID }
            // Blank titles are skipped. When every candidate is blank or null, the title is null.
            val title = listOf(session?.title, entry?.title, result?.title, step.target)
                .asSequence()
                .filterNotNull()
                .map { it.trim() }
                .firstOrNull { it.isNotEmpty() }
            // The feed's start time is used as given. The session's start time counts only when
            // positive.
            val since = entry?.startedAtMs ?: session?.startedAtMs?.takeIf { it > 0L }
            val last = session?.lastActiveMs?.takeIf { it > 0L }
            // A session's state always beats the feed. The feed only decides when no session
            // matches.
            val state = session?.state ?: when {
                // Without a session, the feed's `asking` flag splits wait from run.
                entry != null -> if (entry.asking) SessionRunState.Waiting else SessionRunState.Running
                else -> null
            }

            // Checked before the plain running case, so a running row whose peer is unreachable
            // shows as Quiet, with no run to watch and cutsLineInMiddle false.
            if (state == SessionRunState.Running && entry != null && entry.unreachable) {
                return ofCard(rowID, title, Phase.Quiet, entry.line?.let { CardLine.Said(it) }, false, since)
            }
            if (state == SessionRunState.Running) {
                val line: CardLine = if (entry == null) {
                    CardLine.Working
                } else {
                    entry.line?.let { CardLine.Said(it) } ?: CardLine.GettingStarted
                }
                // cutsLineInMiddle is true only when the line is the feed's own text.
                return ofCard(rowID, title, Phase.Running, line, entry?.line != null, since, watchJob = entry?.thumbnailJob)
            }
            if (state == SessionRunState.Waiting) {
                return ofCard(rowID, title, Phase.Waiting, CardLine.WaitingOnYou, false, since)
            }
            // An idle session that already has a result card falls through to the result below.
            if (state == SessionRunState.Idle && result == null) {
                return ofCard(rowID, title, Phase.Idle, CardLine.Idle, false, last)
            }
            if (result != null) {
                // A positive finish time wins. Otherwise the session's last activity is used,
                // which may be null.
                return ended(result.outcome, result, rowID, title, if (result.finished > 0L) result.finished else last)
            }
            if (state == SessionRunState.Failed) {
                return ended(DoneOutcome.Failed, null, rowID, title, last)
            }
            if (state == SessionRunState.Finished) {
                // Finished with no result card has no known outcome, so it gets an
                // Outcome(Unknown) line.
                return ended(DoneOutcome.Unknown, null, rowID, title, last)
            }
            // Any other state, or no session and no feed entry, gives an Unknown card with no line
            // and no time.
            return ofCard(rowID, title, Phase.Unknown, null, false, null)
        }

        /** Construct a card; the argument order differs from [WorkerCard]'s constructor. */
        private fun ofCard(
            rowID: String, title: String?, phase: Phase, line: CardLine?,
            cutsLineInMiddle: Boolean = false, sinceMs: Long?, watchJob: String? = null,
            stateWords: DoneOutcome? = null,
        ): WorkerCard = WorkerCard(rowID, title, phase, stateWords, line, cutsLineInMiddle, sinceMs, watchJob)

        /**
         * The card for an ended run: the result's first line when there is one, otherwise the
         * outcome. Only partly, failed and stopped outcomes become [stateWords].
         */
        private fun ended(
            outcome: DoneOutcome, done: DoneCard?, row: String, title: String?, since: Long?,
        ): WorkerCard {
            // The source is picked by null, not by emptiness: a blank delivered text yields no
            // words and never falls back to a link label or the summary.
            val words = done?.let {
                (it.delivered ?: it.deliveredLinks.firstOrNull()?.label ?: it.summary)?.let { text -> firstLine(text) }
            }
            val stateWords = when (outcome) {
                DoneOutcome.Partly, DoneOutcome.Failed, DoneOutcome.Stopped -> outcome
                DoneOutcome.Done, DoneOutcome.Unknown -> null
            }
            // Partly, failed and stopped runs with no words get a null line. Done and unknown runs
            // always show either words or their outcome.
            val line: CardLine? = when {
                words != null -> CardLine.Said(words)
                stateWords == null -> CardLine.Outcome(outcome)
                else -> null
            }
            return WorkerCard(row, title, Phase.Finished(outcome), stateWords, line, false, since, null)
        }

        /** The first non-blank line, trimmed; null when there is none. */
        private fun firstLine(s: String): String? =
            s.split('\n', '\r').firstOrNull { it.isNotBlank() }?.trim()?.takeIf { it.isNotEmpty() }

        /** The row id of the newest running card — the last running one in [cards] — or null when none runs. */
        fun newestRunning(cards: List<WorkerCard>): String? =
            cards.lastOrNull { it.runs }?.rowID

        /** Whether the foot's browser shows: false only when the newest running card has a run to watch. */
        fun footBrowserShows(cards: List<WorkerCard>): Boolean {
            // No running card means the browser shows.
            val target = newestRunning(cards) ?: return true
            // When rows share an id, any running card with that id and a run to watch hides the
            // browser.
            return cards.none { it.rowID == target && it.runs && it.watchJob != null }
        }
    }
}
