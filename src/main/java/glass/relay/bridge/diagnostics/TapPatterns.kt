package glass.relay.bridge.diagnostics

import kotlin.math.sqrt

/**
 * Rage-tap and dead-tap detection: group the taps that land together, then
 * ask whether anything came of them.
 *
 * Callers feed it [Touch] records as gestures complete and [answered] as
 * repaints happen, and collect [Finding]s through [due] and [flush].
 */
class TapPatterns(val rules: Rules = Rules()) {

    companion object {
        /** Screen name used for taps that carry none. */
        const val NO_SCREEN = "app"
    }

    /** The thresholds. A touch held longer than [tapMaxMs] or moved further
     *  than [tapMaxTravel] is not a tap. */
    data class Rules(
        val rageTaps: Int = 3,
        val rageGapMs: Long = 500,
        val rageRadius: Double = 48.0,
        val tapMaxMs: Long = 400,
        val tapMaxTravel: Double = 12.0,
        /** How long after a tap a repaint still counts as answering it. */
        val answerMs: Long = 600,
    )

    /**
     * One completed gesture: where it landed, how long it was held, how far it
     * moved, what it hit and on which screen.
     */
    data class Touch(
        val x: Double,
        val y: Double,
        val beganMs: Long,
        val endedMs: Long,
        val travel: Double = 0.0,
        val target: Target = Target.Content,
        val screen: String?,
    )

    enum class Target { Content, Control, Bar, Text, Scrolling, Handled }

    sealed class Finding {
        /** Dead taps. `n` is how many content taps in the burst, on the
         *  current screen, went unanswered. */
        data class Dead(val screen: String, val n: Int) : Finding()

        /** Rage tap. `n` is how many taps the burst held. */
        data class Rage(val screen: String, val n: Int) : Finding()
    }

    private class Tap(
        val x: Double,
        val y: Double,
        val beganMs: Long,
        val endedMs: Long,
        val target: Target,
        val screen: String?,
        var answered: Boolean,
    )

    /** A run of taps close together in time and space. */
    private class Burst(val taps: MutableList<Tap>, var closed: Boolean = false)

    private var bursts = mutableListOf<Burst>()
    private var quiet = false
    private var lastAnswerMs: Long? = null

    /** Taps still held as pending — one may yet gather a neighbour. */
    val pendingTaps: Int get() = bursts.sumOf { it.taps.size }

    /**
     * Taps are dropped while quiet, so a burst never spans a quiet period. Taps with an end before
     * their start are dropped too.
     */
    fun ended(touch: Touch) {
        if (quiet) return
        if (touch.endedMs < touch.beganMs) return
        if (touch.endedMs - touch.beganMs > rules.tapMaxMs) return
        if (touch.travel > rules.tapMaxTravel) return
        val last = lastAnswerMs
        val tap = Tap(
            x = touch.x,
            y = touch.y,
            beganMs = touch.beganMs,
            endedMs = touch.endedMs,
            target = touch.target,
            screen = touch.screen,
            // A tap that a repaint already covered counts as answered.
            answered = last != null && last >= touch.beganMs && last <= touch.endedMs + rules.answerMs,
        )
        val burst = bursts.lastOrNull()
        // Only the newest burst can grow. Once closed, a burst never reopens, even if a later tap
        // is close to it.
        if (burst != null && !burst.closed && joins(tap, burst)) {
            burst.taps.add(tap)
            return
        }
        burst?.let { it.closed = true }
        bursts.add(Burst(mutableListOf(tap)))
    }

    fun answered(ms: Long) {
        // The time never moves back, so an out-of-order earlier repaint leaves it unchanged.
        lastAnswerMs = maxOf(lastAnswerMs ?: ms, ms)
        for (burst in bursts) for (tap in burst.taps) {
            // Both ends are inclusive. With the defaults, a tap ending at 1000 is answered by a
            // repaint at 1600 but not at 1601.
            if (!tap.answered && ms in tap.beganMs..tap.endedMs + rules.answerMs) tap.answered = true
        }
    }

    /**
     * The soonest moment a pending burst can be counted: the earliest that no
     * further tap could still join it.
     */
    val nextDueMs: Long?
        get() = bursts.mapNotNull { it.taps.lastOrNull()?.let(::settledAt) }.minOrNull()

    /** Count the bursts that have settled by [ms]; whatever has not gathered
     *  yet may still, and waits. */
    fun due(ms: Long, screen: String?): List<Finding> {
        val out = mutableListOf<Finding>()
        val kept = mutableListOf<Burst>()
        for (burst in bursts) {
            val last = burst.taps.lastOrNull() ?: continue
            // A settled burst is judged once and then dropped. A burst with no taps is dropped
            // without a finding.
            if (ms >= settledAt(last)) out.addAll(verdict(burst, screen)) else kept.add(burst)
        }
        bursts = kept
        return out
    }

    /** End of session: anything still held is a burst that will not grow. */
    fun flush(): List<Finding> {
        val out = bursts.mapNotNull { b ->
            val first = b.taps.firstOrNull() ?: return@mapNotNull null
            if (b.taps.size >= rules.rageTaps && !b.taps.all { it.target == Target.Control })
                Finding.Rage(first.screen ?: NO_SCREEN, b.taps.size)
            else null
        }
        bursts = mutableListOf()
        return out
    }

    fun setQuiet(on: Boolean) {
        quiet = on
        // Pending taps are discarded, not judged.
        if (on) bursts = mutableListOf()
    }

    private fun joins(tap: Tap, burst: Burst): Boolean {
        val first = burst.taps.firstOrNull() ?: return false
        val last = burst.taps.lastOrNull() ?: return false
        if (tap.screen != first.screen) return false
        // The gap is measured from the latest tap but the distance from the first. Taps at x = 0,
        // 40, 80 do not all join: 80 is beyond 48 from 0.
        if (tap.endedMs - last.endedMs > rules.rageGapMs) return false
        val dx = tap.x - first.x
        val dy = tap.y - first.y
        return sqrt(dx * dx + dy * dy) <= rules.rageRadius
    }

    private fun settledAt(last: Tap): Long =
        last.endedMs + maxOf(rules.rageGapMs + 1, rules.answerMs)

    private fun verdict(burst: Burst, screenNow: String?): List<Finding> {
        val first = burst.taps.firstOrNull() ?: return emptyList()
        // Every tap in a burst shares the first tap's screen, because joins requires it.
        val screen = first.screen ?: NO_SCREEN

        // Enough taps make a rage tap, unless every one of them hit a control.
        if (burst.taps.size >= rules.rageTaps && !burst.taps.all { it.target == Target.Control }) {
            return listOf(Finding.Rage(screen, burst.taps.size))
        }
        // Otherwise count the unanswered content taps made on the screen
        // that is showing now.
        val dead = burst.taps.count {
            // Taps made on another screen are not counted. A null screenNow matches only taps
            // without a screen.
            it.target == Target.Content && !it.answered && it.screen == screenNow
        }
        return if (dead > 0) listOf(Finding.Dead(screen, dead)) else emptyList()
    }
}
