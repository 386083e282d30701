package glass.relay.bridge.live

/**
 * **The single seam where an [ActivityUpdate] meets the glanceable job-card surfaces.** Everything
 * the card needs is derived by one pure function of *(update, nowMs, microphoneLive)*, with no
 * Android types and no clock read of its own.
 *
 * **Pure derivation:** [of] reads only the one [ActivityUpdate]. "Updated a moment ago" is computed
 * from the update's `updatedAtMs` when the window is [ProgressWindow.Finished]; "longer than usual"
 * comes from [ProgressWindow.Overrun].
 *
 * The only fraction the plan carries is [perMille], which is non-null **only** for a
 * deadline-bounded job ([ProgressWindow.Running]). The update's headline is carried unchanged into
 * [headline].
 *
 * A terminal update gets a [timeoutMs] of [LINGER_MS], so the finished card lingers for that long
 * before it times out.
 */
data class JobCardPlan(
    val job: String,
    val state: ActivityUpdate.State,
    val headline: String,
    /** What the collapsed chip shows: the tool and/or step count. */
    val trace: TraceLine,
    /** The live-row ticker — a countdown, a dash, "longer than usual", or the time since the last update. */
    val remaining: Remaining,
    /** The fraction (‰) for a determinate progress bar — non-null **only** for [ProgressWindow.Running]. */
    val perMille: Int?,
    /** True while the job is not terminal. */
    val ongoing: Boolean,
    /** Promote to the island: a non-terminal job whose presentation for the current microphone state allows one. */
    val promote: Boolean,
    /** When the card times out: the time until the update goes stale (at least a minute) for a running job, [LINGER_MS] after a finish. */
    val timeoutMs: Long,
    /** The one destination a tap on this card takes — the job's [LiveOpen]. */
    val open: LiveOpen,
) {
    sealed class Remaining {
        /** A deadline-bounded job — counts down to [toMs]. */
        data class Countdown(val toMs: Long) : Remaining()

        /** No known deadline ([ProgressWindow.Unknown]). */
        data object Dash : Remaining()

        /** [ProgressWindow.Overrun]: past the expected end yet still running. */
        data object LongerThanUsual : Remaining()

        /** A finished job: "updated Nm ago", from the one [ActivityUpdate.updatedAtMs]. */
        data class Since(val atMs: Long) : Remaining()
    }

    /** The collapsed chip's trace line, with compiled English text. */
    sealed class TraceLine {
        data object Starting : TraceLine()
        data class Tool(val name: String) : TraceLine()
        data class Steps(val steps: Int) : TraceLine()
        data class ToolAndSteps(val name: String, val steps: Int) : TraceLine()

        companion object {
            fun of(update: ActivityUpdate): TraceLine = when {
                // Both checks come first, so Starting means no tool name and a step count of
                // exactly zero.
                update.trace.isEmpty() && update.steps == 0 -> Starting
                update.trace.isEmpty() -> Steps(update.steps)
                update.steps == 0 -> Tool(update.trace)
                else -> ToolAndSteps(update.trace, update.steps)
            }
        }

        /** The compiled-English line. Tool names are embedded verbatim. */
        fun english(): String = when (this) {
            // A step count of 1 reads as "1 step"; any other count uses the plural.
            Starting -> "starting"
            is Tool -> name
            is Steps -> if (steps == 1) "1 step" else "$steps steps"
            is ToolAndSteps -> "$name · ${if (steps == 1) "1 step" else "$steps steps"}"
        }
    }

    /**
     * LINGER_MS of 480_000 ms is eight minutes; MIN_TIMEOUT_MS of 60_000 ms is one minute.
     */
    companion object {
        /** How long a terminal card lingers before it times out. */
        const val LINGER_MS: Long = 480_000L

        /** The shortest timeout a running job's card gets. */
        private const val MIN_TIMEOUT_MS: Long = 60_000L

        fun of(update: ActivityUpdate, nowMs: Long, microphoneLive: Boolean): JobCardPlan {
            // The window is computed once from nowMs, so the countdown, the per-mille bar and the
            // Running/Overrun split always agree with one another.
            val w = update.window(nowMs)
            // There is no else branch, so this when must cover every window kind to compile.
            val remaining = when (w) {
                is ProgressWindow.Running -> Remaining.Countdown(w.toMs)
                is ProgressWindow.Overrun -> Remaining.LongerThanUsual
                // This stores the absolute updatedAtMs rather than an elapsed time, so the "ago"
                // text can be worked out at render time without rebuilding the plan.
                ProgressWindow.Finished -> Remaining.Since(update.updatedAtMs)
                ProgressWindow.Unknown -> Remaining.Dash
            }
            // Terminal state drives ongoing, promote and the timeout together, so a terminal card
            // is never promoted and never ongoing.
            val terminal = update.isTerminal
            return JobCardPlan(
                job = update.job,
                state = update.state,
                headline = update.headline,
                remaining = remaining,
                trace = TraceLine.of(update),
                perMille = (w as? ProgressWindow.Running)?.perMille(nowMs),
                ongoing = !terminal,
                promote = !terminal && ActivityPresentation.whileRecording(microphoneLive).island,
                timeoutMs = when {
                    terminal -> LINGER_MS
                    // A running job times out when its update goes stale, floored at a minute.
                    else -> (update.staleAfterMs - nowMs).coerceAtLeast(MIN_TIMEOUT_MS)
                },
                // A tap opens this job: its finished view once terminal, otherwise its running view.
                open = if (update.isTerminal) LiveOpen.Finished(update.job) else LiveOpen.Running(update.job),
            )
        }
    }
}
