/*
 * Validates rich card blocks in two stages, each stopping at the first failure by throwing
 * CardRefusal with the failing path. checkShapes inspects raw JSON for table, widget and chart
 * blocks. check enforces count and range bounds on a decoded Card.Block. It hands each text field
 * to the caller's str callback with its path and maximum length. The flag passed to str is true
 * exactly where a nullable field was replaced by an empty string. Block kinds not listed pass both
 * checks untouched.
 */
package glass.relay.bridge.conversation

import org.json.JSONArray
import org.json.JSONObject

object CardRich {
    /** The wire names of the chart kinds. */
    val CHART_TYPES: List<String> = CardChart.Kind.entries.map { it.wire }

    /** The column alignments a table accepts. */
    val COLUMN_ALIGNS: List<String> = listOf("start", "end")

    /**
     * Shape checks on the raw block JSON; each failure names a path.
     *
     * A widget block rides [WidgetRef.checkShapes] instead.
     */
    @Throws(CardRefusal::class)
    fun checkShapes(kind: String, block: JSONObject, path: String) {
        // Kinds other than table, widget and chart fall through with no shape check.
        when (kind) {
            "table" -> {
                // A missing rows key is accepted; only a present value must be a list of lists of
                // strings.
                val rows = block.opt("rows") ?: return
                if (rows !is JSONArray) {
                    throw CardRefusal("$path.rows", "`$path.rows` is a list of rows")
                }
                for (r in 0 until rows.length()) {
                    val row = rows.opt(r) as? JSONArray
                        ?: throw CardRefusal("$path.rows[$r]", "`$path.rows[$r]` is a list of cells")
                    for (c in 0 until row.length()) {
                        if (row.opt(c) !is String) {
                            throw CardRefusal("$path.rows[$r][$c]", "`$path.rows[$r][$c]` is not text")
                        }
                    }
                }
            }
            "widget" -> {
                WidgetRef.checkShapes(block, path)
                return
            }
            "chart" -> {
                val points = block.opt("points")
                if (points != null) {
                    // The whole list is refused under one path if it is not an array or any entry
                    // is not an object, so getJSONObject below cannot fail.
                    if (points !is JSONArray || (0 until points.length()).any { points.opt(it) !is JSONObject }) {
                        throw CardRefusal("$path.points", "`$path.points` is a list of {label, value}")
                    }
                    for (p in 0 until points.length()) {
                        // A point without a value key is refused as required; any non-number
                        // value, including JSON null, is refused as not a number.
                        val v = points.getJSONObject(p).opt("value")
                            ?: throw CardRefusal("$path.points[$p].value", "`$path.points[$p].value` is required")
                        if (v !is Number) {
                            throw CardRefusal("$path.points[$p].value", "`$path.points[$p].value` is not a number")
                        }
                    }
                }
                val highlight = block.opt("highlight")
                if (highlight != null) {
                    val h = (highlight as? Number)?.toDouble()
                    // Only a whole number below 1e15 in magnitude passes. For example, 2 or 2.0
                    // passes, while 2.5 or "2" is refused. Whether it indexes a real point is
                    // checked later in check.
                    if (h == null || h != Math.rint(h) || Math.abs(h) >= 1e15) {
                        throw CardRefusal("$path.highlight", "`$path.highlight` is an index")
                    }
                }
            }
        }
    }

    /**
     * The bound checks on a decoded block. Each text field is handed to [str]
     * with its path and length bound, and a refusal names the path.
     *
     * The numeric bounds: a chart needs at least two points to be a line, at
     * most 60; a table at most eight columns and fifty rows; stats at most four.
     */
    @Throws(CardRefusal::class)
    fun check(
        block: Card.Block,
        path: String,
        str: (String, String, Int, Boolean) -> Unit,
    ) {
        when (block) {
            is Card.Block.Table -> {
                val m = block.table
                str(m.title ?: "", "$path.title", 120, true)
                // The range 1 until 9 allows one to eight columns, so an empty column list is
                // refused.
                if (m.columns.size !in 1 until 9) {
                    throw CardRefusal("$path.columns", "`$path.columns` has ${m.columns.size}")
                }
                m.columns.forEachIndexed { c, col ->
                    val p = "$path.columns[$c]"
                    str(col.label, "$p.label", 60, false)
                    val a = col.align
                    // A null or empty align is allowed; any other value must be "start" or "end".
                    if (!a.isNullOrEmpty() && a !in COLUMN_ALIGNS) {
                        throw CardRefusal("$p.align", "`$p.align` is \"$a\"")
                    }
                }
                // One to fifty rows are accepted.
                if (m.rows.size !in 1 until 51) {
                    throw CardRefusal("$path.rows", "`$path.rows` has ${m.rows.size}")
                }
                m.rows.forEachIndexed { r, row ->
                    val p = "$path.rows[$r]"
                    // Every row must have exactly one cell per column, so a 3-cell row under 4
                    // columns is refused.
                    if (row.size != m.columns.size) {
                        throw CardRefusal(p, "`$p` has ${row.size} cells and the table ${m.columns.size} columns")
                    }
                    // Empty cells skip str entirely, so only non-empty cells meet the 120 bound.
                    row.forEachIndexed { c, t -> if (t.isNotEmpty()) str(t, "$p[$c]", 120, false) }
                }
            }
            is Card.Block.Chart -> {
                val m = block.chart
                str(m.title ?: "", "$path.title", 120, true)
                // A line chart needs 2 to 60 points; every other kind needs 1 to 60.
                val floor = if (m.kind == CardChart.Kind.Line) 2 else 1
                if (m.points.size !in floor until 61) {
                    throw CardRefusal("$path.points", "`$path.points` has ${m.points.size}")
                }
                m.points.forEachIndexed { i, pt ->
                    val p = "$path.points[$i]"
                    str(pt.label, "$p.label", 24, false)
                    // NaN and infinities are refused here, even though checkShapes accepted any
                    // Number.
                    if (!pt.value.isFinite()) throw CardRefusal("$p.value", "`$p.value` is not finite")
                }
                str(m.summary, "$path.summary", 240, false)
                str(m.unit ?: "", "$path.unit", 12, true)
                val h = m.highlight
                // The highlight must index an existing point: with 5 points, 0 through 4 pass,
                // while 5 or -1 is refused.
                if (h != null && h !in m.points.indices) {
                    throw CardRefusal("$path.highlight", "`$path.highlight` is $h")
                }
            }
            is Card.Block.Stats -> {
                val m = block.stats
                // One to four stats are accepted.
                if (m.size !in 1 until 5) {
                    throw CardRefusal("$path.stats", "`$path.stats` has ${m.size}")
                }
                m.forEachIndexed { i, s ->
                    val p = "$path.stats[$i]"
                    str(s.label, "$p.label", 40, false)
                    str(s.value, "$p.value", 24, false)
                    str(s.detail ?: "", "$p.detail", 60, true)
                }
            }
            else -> Unit
        }
    }
}
