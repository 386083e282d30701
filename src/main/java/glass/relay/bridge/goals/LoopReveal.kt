package glass.relay.bridge.goals

import kotlin.math.min

/**
 * A short run of beats revealing a scored day: its progress, its courage and the one next thing.
 */
data class LoopReveal(
    /** The revealed day's key — also the "seen" bookmark [of] compares against. */
    val date: String,
    val beats: List<Beat>,
) {
    sealed class Heading {
        data object Today : Heading()
        data object Yesterday : Heading()
        data class Day(val date: String) : Heading()
    }

    sealed class Beat {
        data class Progress(val heading: Heading, val value: Int, val usual: LoopUsual?) : Beat()
        data class Courage(val value: Int, val streak: Int?) : Beat()
        data class OneThing(val text: String) : Beat()
    }

    companion object {
        /** Preference key holding the date of the last reveal already seen. */
        const val SEEN_KEY = "RelayProgressRevealSeen"

        /**
         * Pure: null when there are no scores or no date, or when [seen] already matches the date
         * and the play isn't [forced]. A calibrating side gets no score beats, only the one thing.
         */
        fun of(state: LoopState, seen: String?, forced: Boolean = false): LoopReveal? {
            val scores = state.scores ?: return null
            val date = scores.date ?: return null
            // The seen check compares dates only, so a new reveal on an already seen date stays
            // suppressed unless forced.
            if (!forced && seen == date) return null

            val beats = mutableListOf<Beat>()
            // While calibrating, both score beats are skipped, but the one thing is still added
            // below.
            if (scores.calibrating == null) {
                scores.progress?.value?.let { value ->
                    val heading = when (date) {
                        state.today -> Heading.Today
                        // A date one day before state.today reads as Yesterday; any other date
                        // keeps its own key.
                        LoopDate.plus(state.today, -1) -> Heading.Yesterday
                        else -> Heading.Day(date)
                    }
                    beats += Beat.Progress(
                        heading,
                        LoopScoring.swiftRound(value.toDouble()).toInt(),
                        scores.usual(LoopScoreName.Progress),
                    )
                }
                scores.courage?.score?.value?.let { value ->
                    // A streak below two isn't shown.
                    val streak = scores.courage!!.streak?.takeIf { it >= 2 }
                    beats += Beat.Courage(LoopScoring.swiftRound(value.toDouble()).toInt(), streak)
                }
            }

            oneThing(scores)?.let { beats += Beat.OneThing(it) }

            // Nothing to reveal.
            if (beats.isEmpty()) return null
            return LoopReveal(date, beats)
        }

        /**
         * The one next thing: the day's first undone `HardThing` move, else the open hard thing's
         * move (or its title), else the day's first undone `Move`, else the bottleneck's move.
         */
        internal fun oneThing(scores: LoopScores): String? {
            // Each source returns at its first non-null text, so later sources are consulted only
            // when earlier ones yield nothing.
            scores.today?.moves
                ?.firstOrNull { it.kind == LoopTodayMove.Kind.HardThing && !it.done }
                ?.text?.let { return it }
            scores.hardThing
                ?.takeIf { it.status == LoopHardThing.Status.Open }
                ?.let { return it.move ?: it.title }
            scores.today?.moves
                ?.firstOrNull { it.kind == LoopTodayMove.Kind.Move && !it.done }
                ?.text?.let { return it }
            return scores.bottleneck?.move
        }

        /**
         * How long a beat stays on screen; the one-thing line scales with its length, capped at 1.6 s.
         */
        fun holdMs(beat: Beat): Long = when (beat) {
            is Beat.Progress -> 1_000L
            is Beat.Courage -> 700L
            is Beat.OneThing -> (min(1.6, beat.text.length / 80.0 + 0.9) * 1_000).toLong()
        }
    }
}
