package glass.relay.bridge.goals

/**
 * How today compares to the usual week.
 */
sealed class LoopUsual {
    /** Still building the baseline; there is nothing to compare against yet. */
    data class Calibrating(val days: Int) : LoopUsual()

    /**
     * better counts only earlier weeks, so it ranges from 0 to of.
     */
    data class Compared(
        /** Today against the usual, in whole points. */
        val delta: Int,
        /** Of the previous weeks, how many this one would have beaten. */
        val better: Int,
        val of: Int,
    ) : LoopUsual()

    /** `+20` / `−10` / `0`, or null when there is nothing to compare. */
    val deltaFigure: String? get() = (this as? Compared)?.let { signed(it.delta) }

    /** True when this week beats at least one earlier week. */
    val ranks: Boolean get() = this is Compared && better > 0

    /**
     * Requiring better > 0 keeps a week with no earlier weeks (0 of 0) from counting as best of
     * all.
     */
    val isBestOfAll: Boolean get() = this is Compared && better > 0 && better == of

    companion object {
        /**
         * Zero carries no sign. Negatives use the minus sign character, not a hyphen, so -10
         * renders as −10.
         */
        fun signed(n: Int) = when {
            n > 0 -> "+$n"
            n < 0 -> "−${-n}"
            else -> "0"
        }
    }
}
