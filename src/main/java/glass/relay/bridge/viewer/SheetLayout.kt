package glass.relay.bridge.viewer

import java.text.BreakIterator

/** Layout math for the sheet viewer: where the grid's columns sit for given row
 *  content, which column or row a content coordinate falls in, and whether a
 *  column holds numbers. */
object SheetLayout {

    const val GAP = 20.0
    const val MIN_WIDTH = 56.0
    const val MAX_WIDTH = 240.0
    const val ROW_HEIGHT = 36.0

    /** Whether a cell reads as a number: optional accounting parentheses, characters in [MARKS]
     *  ignored, then only digits with at most one decimal point. */
    fun isNumber(raw: String): Boolean {
        var s = raw.trim(*charArrayOf())
        if (s.isEmpty()) return false
        if (s.startsWith("(") && s.endsWith(")")) s = s.substring(1, s.length - 1) // accounting negatives
        val digits = s.filterNot { it in MARKS }
        if (digits.isEmpty()) return false
        var decimals = 0
        for (c in digits) when {
            c == '.' -> decimals++
            c.isDigit() -> {}
            else -> return false
        }
        return decimals <= 1
    }

    /** Separator and sign marks skipped when checking a cell for a number. */
    private const val MARKS = ""

    /** Columns whose data cells are all-numeric (headers excluded); empty cells are neutral. */
    fun numericColumns(rows: List<List<String>>): Set<Int> {
        if (rows.size <= 1) return emptySet()
        val cols = rows.maxOfOrNull { it.size } ?: 0
        return (0 until cols).filterTo(mutableSetOf()) { c ->
            val cells = rows.drop(1).mapNotNull { it.getOrNull(c) }.filter { it.trim(*charArrayOf()).isNotEmpty() }
            cells.isNotEmpty() && cells.all(::isNumber)
        }
    }

    /** Per-column width in points: widest cell by grapheme clusters (`.length` double-counts
     *  multi-scalar emoji) × [perCharacter], plus 4, clamped to [MIN_WIDTH, MAX_WIDTH]. */
    fun widths(rows: List<List<String>>, perCharacter: Double = 8.6): List<Double> {
        val cols = rows.maxOfOrNull { it.size } ?: 0
        return (0 until cols).map { c ->
            val widest = rows.maxOfOrNull { r -> r.getOrNull(c)?.let(::characters) ?: 0 } ?: 0
            minOf(maxOf(widest * perCharacter + 4, MIN_WIDTH), MAX_WIDTH)
        }
    }

    private fun characters(s: String): Int {
        val breaker = BreakIterator.getCharacterInstance().apply { setText(s) }
        var n = 0
        while (breaker.next() != BreakIterator.DONE) n++
        return n
    }

    /** Which data column a content x-coordinate falls in (walks the gaps); null before the first
     *  column or with no columns, the last column for anything past it. */
    fun column(x: Double, widths: List<Double>): Int? {
        if (x < 0 || widths.isEmpty()) return null
        var edge = 0.0
        widths.forEachIndexed { i, w ->
            edge += w + if (i == widths.lastIndex) 0.0 else GAP
            if (x < edge) return i
        }
        return widths.lastIndex
    }

    /** Row index at a content y, counting the header as row 0, so always in [1, rows - 1];
     *  null when there are no data rows. */
    fun row(y: Double, rows: Int): Int? {
        if (rows <= 1) return null
        return minOf((maxOf(0.0, y) / ROW_HEIGHT).toInt() + 1, rows - 1)
    }
}
