package glass.relay.bridge.conversation

/**
 * The across decision for the rich stats cell; the container asks it for its
 * shape.
 */
object CardStatsLayout {
    /**
     * The column count for [count] cells.
     *
     * At or above the accessibility scale everything stacks. Otherwise exactly
     * three cells go three across, more go two across, and a single cell gets
     * one column.
     */
    fun columns(count: Int, accessibilitySize: Boolean): Int {
        if (accessibilitySize) return 1
        // Counts 1, 2, 3 and 4 give 1, 2, 3 and 2 columns. Zero still gives 1, so chunked never
        // gets a size of zero.
        return minOf(count, if (count == 3) 3 else 2).coerceAtLeast(1)
    }

    /**
     * The cells grouped into rows, [columns] across. Slice, never pad:
     * `["a"]` becomes a single row of one.
     */
    fun rows(stats: List<CardStat>, accessibilitySize: Boolean): List<List<CardStat>> =
        stats.chunked(columns(stats.size, accessibilitySize))

    /** True at or above a 1.5 font scale. */
    fun isAccessibilitySize(fontScale: Float): Boolean = fontScale >= 1.5f
}
