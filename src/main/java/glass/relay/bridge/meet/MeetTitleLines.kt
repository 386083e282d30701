package glass.relay.bridge.meet

/**
 * Breaks a title into lines that fit a width, re-measuring with [measure] as
 * each word goes in, and marks the lines that fade.
 */
object MeetTitleLines {
    /** Share of an over-wide word that must fit for the word to be kept. */
    const val KEPT_SHARE = 0.5

    /**
     * Lays the title out leaving room for a lead mark when that fits, else
     * falls back to the full width without it.
     */
    fun set(title: String, width: Double, lead: Double, lines: Int,
            measure: (String) -> Double): Led {
        // This layout reserves room for the lead mark.
        val safe = set(title, width - lead, lines, measure)
        if (lead <= 0.0) return Led(safe, false)
        // Preference order: with lead if its first line fits cleanly, then full width without
        // lead, then any non-empty result.
        if (safe.firstOrNull()?.fades == false) return Led(safe, true)
        val full = set(title, width, lines, measure)
        if (full.firstOrNull()?.fades == false) return Led(full, false)
        if (safe.isNotEmpty()) return Led(safe, true)
        if (full.isNotEmpty()) return Led(full, false)
        // Nothing could be laid out; the lead flag still reports whether there was room for it.
        return Led(emptyList(), lines > 0 && width >= lead)
    }

    fun set(title: String, width: Double, lines: Int,
            measure: (String) -> Double): List<Line> {
        // A non-positive line count or width gives no lines.
        if (lines <= 0 || width <= 0) return emptyList()
        val words = """\s+""".toRegex().split(title).filter { it.isNotEmpty() }
        val out = mutableListOf<String>()
        var open = ""
        var dropped = false

        fun place(word: String) {
            val joined = if (open.isEmpty()) word else "$open $word"
            if (measure(joined) <= width) {
                open = joined
                return
            }
            if (open.isNotEmpty()) {
                out.add(open)
                open = ""
            }
            // A word too wide for a line still gets a line of its own if at
            // least KEPT_SHARE of it fits; otherwise the title stops here.
            if (measure(word) <= width) open = word
            else if (width >= measure(word) * KEPT_SHARE) out.add(word)
            else dropped = true
        }

        for (word in words) {
            // Once a word is dropped, no later word is placed, even a short one.
            if (dropped) break
            place(word)
        }
        if (open.isNotEmpty()) out.add(open)

        val kept = out.take(lines).toMutableList()
        // Text was cut when lines exceeded the limit or a word was dropped.
        val fade = out.size > kept.size || (dropped && kept.isNotEmpty())
        if (fade && kept.isNotEmpty()) {
            val last = kept.last().split(" ").filter { it.isNotEmpty() }.toMutableList()
            // Words of two characters or fewer are trimmed from the end of a cut line, keeping at
            // least one word; "time at a" becomes "time".
            while (last.size > 1 && last.last().length <= 2) last.removeAt(last.size - 1)
            // A last line left with only such a short word is removed when an earlier line
            // remains.
            if (kept.size > 1 && last.size == 1 && last[0].length <= 2) kept.removeAt(kept.size - 1)
            else kept[kept.size - 1] = last.joinToString(" ")
        }
        // Words kept under KEPT_SHARE are wider than the line, so they fade too.
        return kept.mapIndexed { i, line ->
            // A line fades when it overflows, or when it is the last one and text was cut.
            Line(line, measure(line) > width || (fade && i == kept.size - 1))
        }
    }

    data class Line(val text: String, val fades: Boolean)
    data class Led(val lines: List<Line>, val lead: Boolean)
}
