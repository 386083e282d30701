package glass.relay.bridge.conversation

/** Emoji reactions: the offered set, picking one, and checking typed ones. */
object Reaction {
    val OFFERED: List<String> = listOf("👍", "❤️", "😂", "🔥", "👎")

    /** The reaction to send for [emoji] against the [current] one. Picking the
     *  current one again takes it back with an empty string, which clears it. */
    fun pick(emoji: String, current: String?): String = if (emoji == current) "" else emoji

    /** A frame carrying [seq] and [emoji]. */
    fun setFrame(seq: Long, emoji: String): org.json.JSONObject = org.json.JSONObject()
        .put("seq", seq).put("emoji", emoji)

    /**
     * A typed reaction, trimmed, accepted only when it is a single emoji: a base
     * with optional selectors or skin tones, possibly joined to further bases by
     * zero-width joiners, a keycap, or a flag of two regional-indicator code
     * points. ASCII is deliberately outside this set.
     */
    fun typed(text: String): String? = text.trim().takeIf { isValid(it) }

    fun isValid(s: String): Boolean {
        // The 32-byte UTF-8 cap is checked before splitting into code points, and it also stops an
        // empty string reaching cps[0].
        if (s.isEmpty() || s.toByteArray(Charsets.UTF_8).size > 32) return false
        val cps = s.codePoints().toArray()
        // Keycap example: '1', U+FE0F, U+20E3.
        if (cps.size == 3 && isKeycapBase(cps[0]) && cps[1] == 0xFE0F && cps[2] == 0x20E3) return true
        // A regional indicator can only start a flag, which is exactly two of them.
        if (isRegional(cps[0])) return cps.size == 2 && isRegional(cps[1])
        var i = 0
        // Each round takes one base and its modifiers, then must hit the end or a joiner. A
        // trailing joiner leaves the loop and fails.
        while (i < cps.size && isEmojiBase(cps[i])) {
            i += 1
            while (i < cps.size && isModifier(cps[i])) i += 1
            if (i == cps.size) return true
            if (cps[i] != 0x200D) return false
            i += 1
        }
        return false
    }

    private fun isKeycapBase(r: Int) = r in '0'.code..'9'.code || r == '#'.code || r == '*'.code
    /**
     * Variation selector 16, the five skin tones, and the tag range.
     */
    private fun isModifier(r: Int) = r == 0xFE0F || r in 0x1F3FB..0x1F3FF || r in 0xE0020..0xE007F
    private fun isRegional(r: Int) = r in 0x1F1E6..0x1F1FF
    /**
     * Skin tones and regional indicators are left out, so neither can stand alone as a base.
     */
    private fun isEmojiBase(r: Int) = (r in 0x1F000..0x1FAFF && !isRegional(r) && r !in 0x1F3FB..0x1F3FF)
        || r in 0x2600..0x27BF || r in 0x2300..0x23FF || r in 0x2B00..0x2BFF
        || r in 0x2190..0x21FF || r in 0x25A0..0x25FF || r in 0x2900..0x297F
        || r == 0x00A9 || r == 0x00AE || r == 0x203C || r == 0x2049 || r == 0x2122
        || r == 0x2139 || r == 0x24C2 || r == 0x3030 || r == 0x303D || r == 0x3297 || r == 0x3299

    /** Who set a reaction, with the name it has on the wire. */
    enum class By(val wire: String) {
        Relay("relay"),
        You("you");

        companion object {
            /**
             * An unknown wire name gives null, which makes the decoded frame null.
             */
            fun wire(s: String): By? = entries.firstOrNull { it.wire == s }
        }
    }
}
