package glass.relay.bridge.glasses

/**
 * "How charged" — as words and a fill level, computed from the number and
 * [AIGlassesStatus.charging] the glasses reported. Charging shows its own word
 * and never the low warning.
 */
object BatteryPill {

    /** Which words the pill shows. */
    enum class Words { Percent, Charging, Low }

    /** How full the pill is drawn. */
    enum class Level { Charging, Full, ThreeQuarters, Half, Quarter, Empty }

    /** What the bar shows: the number, the words at its right, the weight of both. */
    data class Shown(
        val percent: Int,
        val level: Level,
        val words: Words,
        /** The warning weight — false while charging, whatever the percentage. */
        val low: Boolean,
    )

    /** Null while the battery number is unknown. */
    fun of(status: AIGlassesStatus): Shown? =
        status.batteryPercent?.let { of(it, status.charging ?: false) }

    fun of(percent: Int, charging: Boolean): Shown = Shown(
        percent = percent,
        level = level(percent, charging),
        words = when {
            // Charging is tested first, so a charging pill at 5% shows Charging, never Low.
            charging -> Words.Charging
            isLow(percent, charging) -> Words.Low
            else -> Words.Percent
        },
        low = isLow(percent, charging),
    )

    fun level(percent: Int, charging: Boolean): Level = when {
        charging -> Level.Charging
        // The cut-offs sit midway between quarter marks: 88+ is full, 63–87 three quarters, 38–62
        // half, 13–37 a quarter, below 13 empty.
        percent >= 88 -> Level.Full
        percent >= 63 -> Level.ThreeQuarters
        percent >= 38 -> Level.Half
        percent >= 13 -> Level.Quarter
        else -> Level.Empty
    }

    /** The low-pill threshold (≤ 20%) — but never while it is charging. */
    fun isLow(percent: Int, charging: Boolean): Boolean = !charging && percent <= 20
}
