package glass.relay.bridge.voice

/**
 * The outcome of planning a page, which has at most two lines.
 */
sealed class LineBreak {
    /** The page fits one line: draw the whole range on that line. */
    data object OneLine : LineBreak()

    /** The page fits two: break before [index], the first word of line two. */
    data class At(val index: Int) : LineBreak()

    /** No break fits the page. */
    data object TooLong : LineBreak()
}
