package glass.relay.bridge.jobs

/**
 * One folded transcript, worked out once.
 *
 * Each run of tool steps between two lines folds into a single row. A step that failed gets a row of its
 * own and never folds away.
 */
data class JobTranscript(
    /** What you see, in order. */
    val rows: List<Row>,
    /** How many steps ran, including one shown above. Null unless the transcript is [whole]. */
    val steps: Int?,
    /** The last step that ran. Null when none ran. */
    val newestStep: ToolStep.Step?,
) {
    val isEmpty: Boolean get() = rows.isEmpty()

    sealed class Row {
        abstract val id: String
        data class Line(val said: Said) : Row() { override val id: String get() = said.id }
        data class Fault(val said: Said) : Row() { override val id: String get() = said.id }
        data class Steps(val fold: Fold) : Row() { override val id: String get() = fold.id }
    }

    /** A run of steps folded into one row. */
    data class Fold(val id: String, val steps: List<ToolStep.Step>, val live: Boolean) {
        /**
         * A fold of one step has nothing to open.
         */
        val opens: Boolean get() = steps.size > 1

        val words: FoldWords get() {
            val only = steps.firstOrNull() ?: return FoldWords.Nothing
            val head = steps.last()
            // A live fold names its newest step; a single step speaks for itself.
            if (live || steps.size == 1) return FoldWords.One(if (live) head else only)
            if (steps.all { it.onTheWeb }) {
                val distinct = buildList {
                    // Pages count once each, in first-seen order, and null or empty ones are
                    // skipped. Steps on pages a, b, a give WebPages(2).
                    steps.forEach { s -> s.page?.takeIf { it.isNotEmpty() }?.let { if (it !in this) add(it) } }
                }
                return when (distinct.size) {
                    0 -> FoldWords.One(ToolStep.Step("", ""))
                    1 -> FoldWords.One(ToolStep.Step("", distinct[0]))
                    else -> FoldWords.WebPages(distinct.size)
                }
            }
            // Mixed steps are summed up by kind.
            return ToolStep.summary(steps)?.let(FoldWords::Summed) ?: FoldWords.Nothing
        }
    }

    /** What the collapsed row says. */
    sealed class FoldWords {
        /** Nothing to say. */
        data object Nothing : FoldWords()
        /** Web steps, counted by distinct page. */
        data class WebPages(val count: Int) : FoldWords()
        /** A summary of mixed steps. */
        data class Summed(val summary: ToolStep.Summary) : FoldWords()
        /** One step stands for the whole fold. */
        data class One(val step: ToolStep.Step) : FoldWords()
    }

    data class Said(val id: String, val role: String, val text: String, val settled: Boolean)

    companion object {
        /**
         * @param window          The tail of the disk transcript. Null while it still loads.
         * @param live            What arrived over the broker, in order.
         * @param running         The agent is working, so the last fold is live.
         * @param stepShownAbove  The newest step is already shown above, so a lone trailing step is not
         *                        folded again and the last fold is not live.
         */
        fun of(
            window: SessionTranscript?,
            windowAtMs: Long,
            live: List<SessionFeed.Line>,
            running: Boolean,
            stepShownAbove: Boolean = false,
        ): JobTranscript {
            val merged = merged(window, windowAtMs, live)

            val out = mutableListOf<Row>()
            var steps = mutableListOf<ToolStep.Step>()
            // Id of the row these steps follow; together with the ordinal it keys each fold.
            var ownedBy = "head"
            var ordinal = 0
            fun fold(tail: Boolean) {
                if (steps.isEmpty()) return
                out += Row.Steps(Fold("fold.$ownedBy.$ordinal", steps, tail))
                ordinal++; steps = mutableListOf()
            }

            var live0 = false
            var count = 0
            var newest: ToolStep.Step? = null

            for (said in merged) {
                if (said.role == "tool") {
                    val fault = said.text.startsWith("\u2717")
                    if (fault) {
                        // The fault closes the current run first, so a failed step never lands
                        // inside a fold.
                        fold(false)
                        out += Row.Fault(Said(said.id, said.role, said.text.removePrefix("\u2717").trim(), true))
                        // Later folds are keyed by this row, so a fold's id stays put as lines
                        // arrive after it. A run after line l.7 gets fold.l.7.0, and a run before
                        // any line is keyed by head.
                        ownedBy = said.id; ordinal = 0
                        live0 = false
                        continue
                    }
                    // Text that does not parse still becomes a step, so no tool line is lost.
                    val step = ToolStep.step(said.text) ?: ToolStep.Step(said.text, null)
                    // Every step that did not fail is counted, including one later dropped as
                    // already shown above.
                    count++; newest = step; steps += step
                    live0 = false
                } else {
                    fold(false)
                    out += Row.Line(said)
                    ownedBy = said.id; ordinal = 0
                }
            }

            // A lone trailing step that is already shown above needs no fold of its own.
            if (stepShownAbove && steps.size == 1) { steps = mutableListOf() }
            // The last fold is live only while the agent runs and its newest step is not shown
            // above.
            fold(if (running && !stepShownAbove) true else live0)

            return JobTranscript(
                out,
                if (whole(window, windowAtMs, live)) count else null,
                newest,
            )
        }

        /** Whether the window holds the transcript from its start and the live lines leave no gap after it. */
        internal fun whole(window: SessionTranscript?, windowAtMs: Long, live: List<SessionFeed.Line>): Boolean =
            window?.indexed == true && window.offset == 0L &&
                (live.size < 200 || live.firstOrNull()?.let { it.at <= windowAtMs } != false)

        /**
         * The "l." prefix keeps live ids apart from the "h." ids of disk lines.
         */
        private fun liveSaid(line: SessionFeed.Line) =
            Said("l.${line.id}", line.role, line.text, line.settled)

        /**
         * Disk order, with each live line slotted in where a disk line matches it by role and text. Live lines
         * between two matches are kept when they still show; disk lines without a live match are kept as they are.
         */
        internal fun merged(
            window: SessionTranscript?,
            windowAtMs: Long,
            live: List<SessionFeed.Line>,
        ): List<Said> {
            // Without an indexed window, every live line is kept, settled or not.
            if (window?.indexed != true || window.lines.isEmpty()) {
                return live.map(::liveSaid)
            }

            val out = mutableListOf<Said>()
            // Disk lines that say the same thing are numbered so their ids stay unique.
            val repeats = HashMap<String, Int>()
            // The cursor only moves forward, so each live line is matched at most once and live
            // order is kept. A disk line whose only match lies before the cursor stays a disk
            // line.
            var cursor = 0
            for (line in window.lines) {
                // Disk text is trimmed before the match, while live text is compared as it stands.
                val text = line.text.trim()
                // The next live line, from the cursor on, with the same role and text.
                val pin = (cursor until live.size).firstOrNull {
                    live[it].role == line.role && live[it].text == text
                } ?: -1
                if (pin >= 0) {
                    while (cursor < pin) {
                        if (shows(windowAtMs, live[cursor])) out += liveSaid(live[cursor])
                        cursor++
                    }
                    // A matched live line replaces its disk line and keeps its live id, whether it
                    // shows or not.
                    out += liveSaid(live[pin])
                    cursor = pin + 1
                } else {
                    // The key takes only the first 48 characters, so lines sharing role and prefix
                    // are told apart by the count. Two unmatched "assistant" lines both saying
                    // "Done." become h.assistant.Done.#0 and h.assistant.Done.#1.
                    val key = "${line.role}.${text.take(48)}"
                    val n = repeats[key] ?: 0
                    repeats[key] = n + 1
                    out += Said("h.$key#$n", line.role, text, true)
                }
            }
            while (cursor < live.size) {
                if (shows(windowAtMs, live[cursor])) out += liveSaid(live[cursor])
                cursor++
            }
            return out
        }

        /**
         * A live line shows while it is unsettled, when it settled after the window was taken, or when it is a
         * failed step.
         */
        private fun shows(windowAtMs: Long, line: SessionFeed.Line): Boolean =
            !line.settled || line.at > windowAtMs || (line.role == "tool" && line.text.startsWith("\u2717"))
    }
}
