package glass.relay.bridge.life

import java.time.OffsetDateTime

// Wire.kt — shared helpers for untrusted wire text: cleaning, clipping and date parsing.

internal object Wire {
    // Removes C0 controls (tab/CR/LF included), DEL, C1 controls and the BiDi
    // embedding/override/isolate controls (U+202A–U+202E, U+2066–U+2069); with
    // `extra`, also ZERO WIDTH SPACE and LINE/PARAGRAPH SEPARATOR. The result is trimmed.
    fun strip(value: String, extra: Boolean = false): String {
        val out = StringBuilder()
        var i = 0
        while (i < value.length) {
            // Walks by code point, so a surrogate pair is kept or dropped whole.
            val cp = value.codePointAt(i)
            val drop =
                cp < 0x20 || cp == 0x7F ||
                    (0x80 <= cp && cp < 0xA0) ||
                    (0x202A <= cp && cp < 0x202F) ||
                    (0x2066 <= cp && cp < 0x206A) ||
                    (extra && (cp == 0x200B || cp == 0x2028 || cp == 0x2029))
            if (!drop) out.appendCodePoint(cp)
            i += Character.charCount(cp)
        }
        return out.toString().trim()
    }

    // Limit counts UTF-16 chars; a cut never leaves a high surrogate without its
    // low half.
    fun clip(value: String?, limit: Int, extra: Boolean = false): String {
        if (value == null) return ""
        val clean = strip(value, extra)
        if (clean.length <= limit) return clean
        // Cutting at limit would split a pair whose high half sits at limit - 1, so the cut moves
        // back one; "ab😀" with limit 3 gives "ab".
        val end = if (Character.isHighSurrogate(clean[limit - 1])) limit - 1 else limit
        return clean.substring(0, end)
    }

    // Dates arrive ISO 8601. An unparseable one reads as absent, not as an error.
    fun date(value: Any?): Long? {
        val raw = value as? String ?: return null
        return try {
            // A time without an offset fails to parse and so reads as absent.
            OffsetDateTime.parse(raw.trim()).toInstant().toEpochMilli()
        } catch (_: Exception) {
            null
        }
    }
}
