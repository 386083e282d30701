package glass.relay.bridge.conversation

/**
 * [text] as is when it [fits]; otherwise the longest cut that fits, keeping head and tail around one ellipsis.
 * Works on codepoints.
 */
fun middleCut(text: String, fits: (String) -> Boolean): String {
    if (fits(text)) return text
    val cps = text.codePoints().toArray()
    // Binary search for the most codepoints kept whose cut still fits.
    var lo = 0
    // The whole text already failed, so the search tops out one short. Zero leaves just the
    // ellipsis, which is returned even when it doesn't fit.
    var hi = cps.size - 1
    while (lo < hi) {
        // Rounding up makes lo = mid always advance, so the loop ends.
        val mid = (lo + hi + 1) / 2
        if (fits(cut(cps, mid))) lo = mid else hi = mid - 1
    }
    return cut(cps, lo)
}

/** the leading codepoints + one U+2026 + the trailing codepoints, [i] kept in all, the odd one going to the head. */
private fun cut(cps: IntArray, i: Int): String {
    // For example, i = 5 keeps 3 head and 2 tail codepoints.
    val head = (i + 1) / 2
    val tail = i / 2
    return String(cps, 0, head) + "…" + String(cps, cps.size - tail, tail)
}
