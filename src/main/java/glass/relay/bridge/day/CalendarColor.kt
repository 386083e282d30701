package glass.relay.bridge.day

import glass.relay.bridge.design.Appearance
import kotlin.math.roundToInt

/** The calendar colors and their wire names. */
enum class CalendarColor {
    /**
     * Order is load-bearing: index is the ordinal, so reordering or inserting entries changes
     * which tint each color reads, and tints need at least twelve entries.
     */
    ORANGE, GREEN, BLUE, PURPLE, YELLOW, TEAL, RED, LAVENDER, OLIVE, PINK, SKY, GRAY;

    /** The lowercase wire name ("orange", "green" …). */
    val wire: String get() = name.lowercase()

    /** This color's position in the appearance's tints. */
    val index: Int get() = ordinal

    /** This color's hex from the [appearance]'s tints at [index]. */
    fun hex(appearance: Appearance): Int = appearance.tokens.tints[index]

    /** The composited background at a fill's opacity over the ground. */
    fun background(fill: Fill, appearance: Appearance): Int {
        val tint = Appearance.rgb(hex(appearance))
        val ground = Appearance.rgb(appearance.tokens.ground)
        val composited = when (fill) {
            Fill.NESTED_MOMENT -> {
                // A nested moment first lays the plan fill over the ground, then its own 0.32 fill
                // over that result.
                val over = backgroundOver(tint, ground, Fill.PLAN.opacity.toDouble())
                backgroundOver(tint, over, fill.opacity.toDouble())
            }
            else -> backgroundOver(tint, ground, fill.opacity.toDouble())
        }
        // Channels are scaled from 0–1, so a 0.28 fill of a full channel over zero gives 71.4,
        // rounded to 71.
        val rgb = composited.map { (it * 255).roundToInt().coerceIn(0, 255) }
        // Packs the channels as 0xRRGGBB with no alpha byte.
        return (rgb[0] shl 16) or (rgb[1] shl 8) or rgb[2]
    }

    private fun backgroundOver(tint: DoubleArray, ground: DoubleArray, opacity: Double): DoubleArray =
        DoubleArray(3) { opacity * tint[it] + (1.0 - opacity) * ground[it] }

    /** The contrast ratio of a text tone against a fill on this color. */
    fun contrast(text: Int, fill: Fill, appearance: Appearance): Double =
        Appearance.contrast(text, background(fill, appearance))

    /** True when the mid ink tone falls below a 4.5 contrast ratio against the fill. */
    fun clockUsesInk(fill: Fill, appearance: Appearance): Boolean =
        contrast(appearance.tokens.inkMid, fill, appearance) < 4.5

    /** Fill opacities for calendar blocks. */
    enum class Fill(val opacity: Float) {
        /** A plan block. */
        PLAN(0.28f),
        /** A plan with no recording. */
        UNRECORDED_PLAN(0.22f),
        /** A moment block. */
        MOMENT(0.32f),
        /** A moment nested inside a plan; composites over the plan tint. */
        NESTED_MOMENT(0.32f);
    }

    companion object {
        /** Parse a wire name; unknown names fall back to gray. */
        fun named(name: String?): CalendarColor =
            entries.firstOrNull { it.wire == name?.trim()?.lowercase() } ?: GRAY
    }
}
