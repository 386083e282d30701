package glass.relay.bridge.conversation

import java.util.Locale

/** Makes invisible characters in a string visible. */
object IntentShown {
    /**
     * Replaces every hidden code point with `⟨U+XXXX⟩`: C0 and C1 controls, DEL,
     * the soft hyphen, the Arabic letter mark, the Mongolian vowel separator,
     * zero-width and bidi format characters, line/paragraph separators,
     * invisible operators and the byte order mark. Newline and tab are kept
     * when [multiline], marked otherwise.
     */
    fun shown(s: String, multiline: Boolean = true): String = buildString(s.length) {
        var i = 0
        while (i < s.length) {
            val cp = s.codePointAt(i)
            // Locale.ROOT keeps the hex digits ASCII whatever the default locale is.
            if (isHidden(cp, multiline)) append("⟨U+").append("%04X".format(Locale.ROOT, cp)).append('⟩')
            else appendCodePoint(cp)
            // Stepping by charCount keeps a surrogate pair together as one code point.
            i += Character.charCount(cp)
        }
    }

    internal fun isHidden(cp: Int, multiline: Boolean): Boolean = when {
        // This must come before the control range, or newline and tab would always be marked.
        cp == 0x0A || cp == 0x09 -> !multiline
        cp in 0x00..0x1F || cp in 0x7F..0x9F -> true
        cp == 0xAD || cp == 0x061C || cp == 0x180E -> true
        cp in 0x200B..0x200F || cp in 0x2028..0x202E ||
            cp in 0x2060..0x2064 || cp in 0x2066..0x2069 || cp == 0xFEFF -> true
        else -> false
    }
}
