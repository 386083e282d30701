package glass.relay.app.ui

/** Shared geometry for the feed rows: text starts [TEXT_INSET] in,
 *  past the glyph and its gap. */
public object FeedMetrics {
    /** The size of a row's state glyph. */
    public const val GLYPH: Int = 24
    public const val GLYPH_GAP: Int = 12
    public const val ROW_PAD: Int = 12
    /**
     * 24 + 12 = 36, so text clears the glyph and its gap.
     */
    public const val TEXT_INSET: Int = GLYPH + GLYPH_GAP
}
