package glass.relay.app.ui

/** The pane's layout steps. */
object WorkMetrics {
    /**
     * Plain Ints. Whoever applies them picks the unit.
     */
    const val FACE = 40
    const val THUMB = 56
    const val ROW_PAD = 12
    const val GUTTER = 20
}
