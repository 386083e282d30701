package glass.relay.bridge.redeem

/**
 * Cleans up the owner name a buyer typed on the phone before it is sent on.
 */
object OwnerName {

    /** The most code points a name may have. */
    const val MOST = 40

    /**
     * The cleaned name, or nothing.
     *
     * Returns trimmed, single-spaced text, or null when the result:
     *   - is empty;
     *   - has more than [MOST] code points;
     *   - has no letter;
     *   - contains '@'.
     */
    fun of(raw: String?): String? {
        if (raw == null) return null

        // One rule decides every space, so a run collapses however it arrived: whitespace and
        // control characters all become a single space.
        val name = raw
            .map { if (it.isWhitespace() || it.isISOControl()) ' ' else it }
            .joinToString("")
            .split(' ')
            .filter { it.isNotEmpty() }
            .joinToString(" ")

        // Input made only of spaces or control characters ends here.
        if (name.isEmpty()) return null
        // This counts code points, not chars, so a name with surrogate pairs may run past 40 chars
        // and still pass.
        if (name.codePointCount(0, name.length) > MOST) return null
        if (name.none { it.isLetter() }) return null
        if (name.contains('@')) return null

        return name
    }
}
