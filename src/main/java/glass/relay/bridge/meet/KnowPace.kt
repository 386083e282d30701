package glass.relay.bridge.meet

import kotlin.math.max
import kotlin.math.min

/**
 * The pacing of the narration lines under the mark, kept free of the screen so it is proven
 * without one. The glass waits on the speech, not on a fixed timer: each line stays unseen
 * until the voice has spoken up to it, so the card never runs ahead of the ear.
 *
 * So revelation is a function of two numbers the screen supplies each tick — the estimated
 * speech time spoken so far, and how long the voice has been quiet — and the lines already
 * shown (reveal is monotonic: a line, once written, stays written). The estimate of a line's
 * speech time is its word count at [MS_PER_WORD], floored at [LEAST_PER_LINE_MS] so a short
 * line still sits. A silent tour is not held forever on speech that never comes: past
 * [QUIET_MS] the lines are read on the clock. Every line is written once [DONE_AFTER_MS] of
 * speech has been spoken and a quiet of [DONE_QUIET_MS] has settled.
 */
class KnowPace {
    /** Lines revealed so far — the glass shows exactly the first [shown] lines of the page. */
    var shown = 0
        private set

    private var cardAtMs: Long? = null
    private var spokeMs = 0L
    private var speakingSinceMs: Long? = null
    private var quietSinceMs: Long? = null

    /**
     * Feed the voice meter, one sample per screen tick: [speaking] is whether the voice is
     * speaking, [nowMs] any monotonic clock.
     */
    fun mark(speaking: Boolean, nowMs: Long) {
        // The first sample fixes the card's start; before any mark, reveal counts no time since
        // the card.
        if (cardAtMs == null) {
            cardAtMs = nowMs
        }
        if (speaking) {
            // Repeated speaking ticks keep the run's first start.
            if (speakingSinceMs == null) {
                speakingSinceMs = nowMs
            }
            quietSinceMs = null
        } else {
            // Quiet starts only when a run ends, so quiet before any speech leaves quietSinceMs
            // null, and repeated quiet ticks keep its first time.
            speakingSinceMs?.let {
                // The max keeps a clock that steps back from subtracting speech already counted.
                spokeMs += max(0L, nowMs - it)
                speakingSinceMs = null
                quietSinceMs = nowMs
            }
        }
    }

    /**
     * Where the text should be: [words] the word counts of the lines. Monotonic by construction:
     * a target below what is already written leaves [shown] where it is. [all] writes every
     * line at once.
     */
    fun reveal(words: List<Int>, nowMs: Long, all: Boolean): Int {
        // Taking the max keeps reveal monotonic: once the voice starts, the paced count can fall
        // below lines already read on the clock, and those stay written.
        shown = max(shown, due(words, spoken(nowMs), quiet(nowMs), cardAtMs?.let { nowMs - it } ?: 0L, all))
        return shown
    }

    /** The voice's log so far, the in-flight run counted up to now. */
    internal fun spoken(nowMs: Long): Long = spokeMs + (speakingSinceMs?.let { max(0L, nowMs - it) } ?: 0L)

    /** How long the voice has been quiet since it last spoke, or null while speaking or before it has spoken. */
    internal fun quiet(nowMs: Long): Long? = quietSinceMs?.let { nowMs - it }

    companion object {
        /** With nothing spoken yet, how long the card waits before reading lines on the clock. */
        const val QUIET_MS = 6_000L

        /** The quiet that, once [DONE_AFTER_MS] of speech has been spoken, writes every line. */
        const val DONE_QUIET_MS = 1_500L

        /** The speech time after which a settled quiet of [DONE_QUIET_MS] writes every line. */
        const val DONE_AFTER_MS = 3_000L

        /** Per-word estimate of a line's speech time. */
        const val MS_PER_WORD = 340L

        /** A line's floor on the paced path: a line full of one-syllable words still sits a beat. */
        const val LEAST_PER_LINE_MS = 900L

        /** The entry beat of speech before any line is written. */
        const val INTRO_MS = 2_400L

        /** Past [QUIET_MS] with nothing spoken, one more line is written each step of this long. */
        const val QUIET_STEP_MS = 450L

        /** How many lines the spoken time permits; see [reveal] for [all]. */
        fun due(words: List<Int>, spokeMs: Long, quietMs: Long?, sinceCardMs: Long, all: Boolean): Int {
            val total = words.size
            // Every line at once: asked for, nothing to pace, or the speech has run and a quiet has settled.
            if (all || total == 0 || (quietMs != null && quietMs >= DONE_QUIET_MS && spokeMs >= DONE_AFTER_MS)
            ) return total
            // While the voice has said nothing, the lines are read on the clock once QUIET_MS has passed.
            if (spokeMs == 0L) {
                // Example: at 6,000 ms one line is written; at 6,900 ms it is (900 / 450) + 1 = 3,
                // capped at the line count.
                return if (sinceCardMs < QUIET_MS) 0
                else min(total.toLong(), (sinceCardMs - QUIET_MS) / QUIET_STEP_MS + 1).toInt()
            }
            // Otherwise the card follows the voice, line by line by the estimated speech time.
            var hold = INTRO_MS
            var shown = 0
            // Example with words [3, 1]: the first line needs 2,400 ms spoken, then hold rises by
            // max(900, 1,020) to 3,420 before the second.
            for (n in words) {
                // hold only grows, so the first line not yet reached ends the count.
                if (spokeMs < hold) break
                shown++
                hold += max(LEAST_PER_LINE_MS, n * MS_PER_WORD)
            }
            return shown
        }

        /** The word count of one line's text (blank text counts no words). */
        fun words(text: String): Int = text.split(Regex("\\s+")).count { it.isNotEmpty() }
    }
}
