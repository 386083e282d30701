package glass.relay.bridge.design

object EmptyLine {

    const val MAX_WORDS: Int = 6

    fun words(line: String): Int {
        val s = line.trim()
        // Splitting an empty string yields one empty piece, dropped here, so blank lines count
        // zero words.
        return Regex("\\s+").split(s).count { word -> word.isNotEmpty() }
    }

    /** A line fits if it is not blank, has at most [MAX_WORDS] words and ends in neither a full stop nor an ellipsis. */
    fun fits(line: String): Boolean {
        val s = line.trim()
        if (s.isEmpty()) return false
        if (words(s) > MAX_WORDS) return false
        return !s.endsWith(".") && !s.endsWith("…")
    }
}
