package glass.relay.bridge.conversation

import java.util.regex.Pattern

/** A `table` card: a fixed set of labelled columns and the rows beneath them. */
data class CardTable(
    val title: String?,
    val columns: List<CardColumn>,
    val rows: List<List<String>>,
) {
    /** The rows to draw: all of them when expanded, else the first [SHOWN_ROWS]. */
    fun visibleRows(expanded: Boolean): List<List<String>> =
        if (expanded) rows else rows.take(SHOWN_ROWS)

    /** How many rows a collapsed table leaves out, or null when it shows them all. */
    val hiddenRows: Int?
        get() = if (rows.size > SHOWN_ROWS) rows.size - SHOWN_ROWS else null

    /** The reading a row takes: every cell under the label of its column, in column order,
     *  empty cells left out. */
    fun spoken(row: List<String>): String = columns.zip(row)
        .mapNotNull { (column, value) ->
            if (value.isEmpty()) {
                // Empty cells are left out whole, so no label is read alone. zip stops at the
                // shorter list, so cells past the last column, or columns past the row's end, go
                // unread.
                null
            } else {
                "${column.label}: $value"
            }
        }
        .joinToString(", ")

    /** Whether a column is set flush right.
     *
     *  An explicit [CardColumn.align] of "end" or "start" is taken as sent; a column without
     *  one is set flush right only when it holds figures alone. */
    fun endAligned(index: Int): Boolean = when (columns.getOrNull(index)?.align) {
        "end" -> true
        "start" -> false
        else -> figureColumn(index)
    }

    /** True when the column has at least one filled cell and every filled cell is a figure;
     *  empty cells and the [MISSING] placeholders are skipped. */
    fun figureColumn(index: Int): Boolean =
        rows.mapNotNull { it.getOrNull(index) }
            .map { it.trim() }
            .filter { it.isNotEmpty() && it !in MISSING }
            .let { it.isNotEmpty() && it.all(Companion::isFigure) }

    companion object {
        /** Rows a collapsed table shows. */
        const val SHOWN_ROWS = 8

        /** The spellings a cell uses for nothing. */
        internal val MISSING = setOf("-", "–", "—", "−")

        /** A figure and nothing but: an optional sign, currency, digits with separators, and
         *  an optional percent, times or currency suffix. */
        private val FIGURE: Pattern = Pattern.compile(
            """^[+\-−±]?\s?[$€£¥₹¢]?\s?[+\-−]?\d(?:[\d.,'’\s]*\d)?\s?(?:%|×|[$€£¥₹¢])?$""",
            Pattern.UNICODE_CHARACTER_CLASS
        )

        /**
         * Trimmed first, so padding never decides. "−1,234.50 €" and "12%" match; "1." and "12 kg"
         * do not, since the digits must end on a digit before any suffix.
         */
        fun isFigure(cell: String): Boolean = FIGURE.matcher(cell.trim()).matches()
    }
}
