package glass.relay.bridge.viewer

import glass.relay.bridge.work.WorkJson
import glass.relay.bridge.work.WorkJsonMismatch
import org.json.JSONArray
import org.json.JSONObject

/** Tabular viewer payload: the json-shaped `{"sheets":[{"name","rows"}]}`
 *  (ragged rows allowed). Parsed from JSON on read; [csv] builds the
 *  same shape from CSV text. */
data class OutputTable(val sheets: List<Sheet>) {
    data class Sheet(val name: String?, val rows: List<List<String>>) {
        val columns: Int get() = rows.maxOfOrNull { it.size } ?: 0
    }

    companion object {
        internal fun read(j: WorkJson): OutputTable {
            val sheets = j.objects("sheets") { s ->
                // row cells render verbatim; a non-array `rows` or any non-string cell is a shape
                // mismatch, like the rest of the decode path.
                val rows = s.o.opt("rows")?.takeIf { it != JSONObject.NULL }
                    ?.let { it as? JSONArray ?: throw WorkJsonMismatch() }
                    ?.let { a -> (0 until a.length()).map { i -> val r = a.opt(i) as? JSONArray ?: throw WorkJsonMismatch();(0 until r.length()).map { k -> r.opt(k) as? String ?: throw WorkJsonMismatch() } } } ?: emptyList()
                Sheet(s.string("name"), rows)
            }
            return OutputTable(sheets ?: emptyList())
        }

        /** RFC-4180-ish parse (quotes, embedded delimiters, doubled-quote escapes,
         *  newlines inside quotes) → a single-sheet table. Enough for CSV/TSV views. */
        fun csv(text: String, name: String? = null, tabs: Boolean = false): OutputTable {
            val sep = if (tabs) '\t' else ','
            val rows = ArrayList<List<String>>()
            var row = ArrayList<String>()
            val cell = StringBuilder()
            var quoted = false
            var s = text.replace("\r\n", "\n")
            if (s.startsWith("")) s = s.substring(1)
            var i = 0
            while (i < s.length) {
                val c = s[i]
                when {
                    quoted -> when {
                        c == '"' && i + 1 < s.length && s[i + 1] == '"' -> { cell.append('"');i++ }
                        c == '"' -> quoted = false
                        else -> cell.append(c)
                    }
                    c == '"' && cell.isEmpty() -> quoted = true
                    c == sep -> { row.add(cell.toString());cell.setLength(0) }
                    c == '\n' || c == '\r' -> { row.add(cell.toString());rows.add(row);row = ArrayList();cell.setLength(0) }
                    else -> cell.append(c)
                }
                i++
            }
            if (cell.isNotEmpty() || row.isNotEmpty()) {
                row.add(cell.toString());rows.add(row)
            }
            return OutputTable(listOf(Sheet(name, rows)))
        }
    }
}
