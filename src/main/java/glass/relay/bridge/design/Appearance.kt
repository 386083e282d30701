package glass.relay.bridge.design

import kotlin.math.pow

/**
 * The two appearances, light and dark. Component colors are named by role (`ground`, `surface`,
 * `ink`), never by theme, so no code can depend on which appearance it is.
 */
enum class Appearance {
    DARK,
    LIGHT;

    /** Every colour the app uses. One structure for both modes, so parity is a compile fact. */
    data class Tokens(
        val ground: Int,
        val surface: Int,
        val raised: Int,
        val lift: Int,
        val line: Int,
        /** Primary text. One ink, never pure black or white. */
        val ink: Int,
        val inkMid: Int,
        val inkDim: Int,
        /** The live dot. Brighter in the dark. */
        val live: Int,

        val tints: List<Int>
    )

    val tokens: Tokens
        get() = when (this) {
            DARK -> DARK_TOKENS
            LIGHT -> LIGHT_TOKENS
        }

    /**
     * The ground a brand tile sits on. In the dark appearance a very dark brand is replaced by the
     * raised surface on the page, or by the lift surface elsewhere.
     */
    fun brandTileGround(brand: Int, onPage: Boolean): Int {
        // Only the dark appearance swaps; the light one always returns the brand unchanged.
        if (this == DARK && isVeryDark(brand)) return if (onPage) tokens.raised else tokens.lift
        return brand
    }

    companion object {
        /** Text on the brand colour, in both appearances. */
        const val ON_BRAND = 0xF5F5F4.toInt()

        /** Text on one of the tints, in either appearance. */
        const val ON_TINT = 0x000000
        /** The smile colour, the same in either appearance. */
        const val SMILE = 0xE9A23B.toInt()

        /**
         * rgb reads only the low 24 bits, so the zero top byte never shifts a channel. Both tint
         * lists hold twelve entries.
         */
        val DARK_TOKENS = Tokens(
            ground = 0x00000000,
            surface = 0x00161615,
            raised = 0x001F1E1D,
            lift = 0x002A2928,
            line = 0x002A2928,
            ink = ON_BRAND,
            inkMid = 0x00A8A29E,
            inkDim = 0x0078716C,
            live = SMILE,

            tints = listOf(
                0x00D98C6A, 0x008FA97E, 0x007E9BB5, 0x00B58AA8,
                0x00C9A24C, 0x006FA39A, 0x00B57F70, 0x008E8FC0,
                0x00A8A05C, 0x00CE8B93, 0x007BA8C4, 0x009E9689,
            )
        )

        val LIGHT_TOKENS = Tokens(
            ground = 0x00FFFFFF,
            surface = 0x00F5F5F4,
            raised = 0x00FFFFFF,
            lift = 0x00FFFFFF,
            line = 0x00E7E5E4,
            ink = 0x00111110,
            inkMid = 0x0057534E,
            inkDim = 0x008A847C,
            live = 0x00A15F00,

            tints = listOf(
                0x00C77B5A, 0x007C956B, 0x007591AB, 0x00AC819F,
                0x00AF8830, 0x0064978F, 0x00B57F70, 0x00898ABA,
                0x00978F4C, 0x00BE7C85, 0x006793AF, 0x00958D80,
            )
        )

        /** The appearance that matches the system setting. */
        fun of(systemDark: Boolean): Appearance = if (systemDark) DARK else LIGHT

        fun isVeryDark(brand: Int): Boolean {
            val rgb = rgb(brand)
            // Weights the gamma-encoded channels without linear(), so the score is never below
            // luminance(brand); 0x202020 scores about 0.125 and counts as very dark.
            return rgb[0] * 0.2126 + rgb[1] * 0.7152 + rgb[2] * 0.0722 < 0.18
        }

        fun contrast(a: Int, b: Int): Double {
            // Sorting makes the ratio independent of argument order and never below 1; black
            // against white gives 1.05 / 0.05 = 21.
            val (hi, lo) = listOf(luminance(a), luminance(b)).sortedDescending()
            return (hi + 0.05) / (lo + 0.05)
        }

        /** An sRGB colour as channels from 0 to 1. */
        fun rgb(hex: Int): DoubleArray = doubleArrayOf(
            ((hex shr 16) and 0xFF) / 255.0,
            ((hex shr 8) and 0xFF) / 255.0,
            (hex and 0xFF) / 255.0,
        )

        /**
         * Relative luminance, from 0 for black to 1 for white.
         */
        fun luminance(hex: Int): Double {
            val channels = rgb(hex).map { channel -> linear(channel) }
            return channels[0] * 0.2126 + channels[1] * 0.7152 + channels[2] * 0.0722
        }

        /**
         * The sRGB transfer curve: straight up to 0.04045, then a 2.4 power above it.
         */
        fun linear(v: Double): Double =
            if (v <= 0.04045) v / 12.92
            else ((v + 0.055) / 1.055).pow(2.4)
    }
}
