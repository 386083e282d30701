/*
 * Fixed sizes for controls and glyphs, kept as compile-time constants so every caller reads the
 * same values.
 */
package glass.relay.bridge.design

/**
 * Control sizes.
 */
object Controls {
    const val MIN_TARGET: Float = 44f

    const val PRIMARY_HEIGHT: Float = 52f

    /**
     * Same value as MIN_TARGET.
     */
    const val ANSWER_HEIGHT: Float = 44f

    const val HEADER_MARK: Float = 16f

    const val HEADER_GLYPH: Float = 18f

    const val ROW_GLYPH: Float = 20f

    const val SETUP_GLYPH: Float = 56f

    const val EMPTY_GLYPH: Float = 40f
}
