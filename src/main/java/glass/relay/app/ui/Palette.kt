package glass.relay.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import glass.relay.bridge.design.Appearance

/**
 * The theme-aware palette. Theme colours are read from the current
 * [Appearance]'s tokens; the rest are constant.
 */
object Palette {
    /** Contrast ink for filled accents. */
    val onBrand: Color = opaque(0xF5F5F4)

    /** Contrast ink on tint fills, constant. */
    val onTint: Color = opaque(0x000000)

    /** The face mark's colour, constant in both themes. */
    val smile: Color = opaque(0xE9A23B)

    /**
     * Read through a composition local, so every getter below works only inside composition and
     * follows appearance changes.
     */
    private val tokens: Appearance.Tokens
        @Composable get() = LocalAppearance.current.tokens

    // The tokens hold raw 24-bit values; they are made opaque here.

    val ground: Color
        /**
         * The token's 24-bit value keeps its RGB and gains full alpha.
         */
        @Composable get() = opaque(tokens.ground)
    val surface: Color
        @Composable get() = opaque(tokens.surface)
    val raised: Color
        @Composable get() = opaque(tokens.raised)
    val lift: Color
        @Composable get() = opaque(tokens.lift)
    val line: Color
        @Composable get() = opaque(tokens.line)
    val ink: Color
        @Composable get() = opaque(tokens.ink)
    val inkMid: Color
        @Composable get() = opaque(tokens.inkMid)
    val inkDim: Color
        @Composable get() = opaque(tokens.inkDim)
    val live: Color
        @Composable get() = opaque(tokens.live)
    val tints: List<Color>
        /**
         * A fresh list is built on every read, in the same order as the tokens.
         */
        @Composable get() = tokens.tints.map { opaque(it) }

    /** An opaque colour from a raw 24-bit value. */
    fun brand(rgb: Int): Color = opaque(rgb)
}
