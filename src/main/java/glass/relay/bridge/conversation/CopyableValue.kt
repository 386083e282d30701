package glass.relay.bridge.conversation

/**
 * A single exact value a finished line can surrender to the copy shelf.
 *
 * A reply may mark exactly one 1...120-character value with one
 * `` `...` `` span. Otherwise the whole trimmed reply must itself be a
 * 3...120-character URL, email address, phone number, or code-like value.
 */
internal object CopyableValue {
    /** Longest value, counted by [Characters.count]. */
    const val MAX_GLASS_CHARACTERS = 120

    private val recognizedSchemes = listOf("https://", "http://", "relay://")

    /** The exact value to copy, or `null` when the line is prose/ambiguous. */
    fun of(reply: String): String? =
        if (reply.contains('`')) marked(reply) else unmistakable(reply)

    /** Whether [of] finds a value in [reply]. */
    fun isValue(reply: String): Boolean = of(reply) != null

    private fun marked(reply: String): String? {
        val parts = reply.split('`')
        // A split yields one more part than there are backticks, so two or three backticks pass.
        // For example, "run `ls` now" gives three parts.
        if ((parts.size - 1) / 2 != 1) return null
        val value = parts[1].trim { it.isSpace() }
        // Only spaces were trimmed, so a line break anywhere, even at an edge, rejects the value.
        if (value.any { it.isNewline() }) return null
        return value.takeIf { Characters.count(it) in 1..MAX_GLASS_CHARACTERS }
    }

    private fun unmistakable(reply: String): String? {
        val value = reply.trim { it.isSpace() || it.isNewline() }.removeSuffix(".")
        if (Characters.count(value) !in 3..MAX_GLASS_CHARACTERS) return null
        // Of the four kinds, only a phone number may contain spaces.
        if (value.any { it.isSpace() || it.isNewline() }) {
            return value.takeIf { isPhone(it) }
        }
        return value.takeIf { isURL(it) || isEmail(it) || isPhone(it) || isCode(it) }
    }

    private fun isURL(value: String) = recognizedSchemes
        .any { scheme -> value.startsWith(scheme) && value.length > scheme.length }

    private fun isEmail(value: String): Boolean {
        val pieces = value.split('@')
        return pieces.size == 2 && pieces[0].isNotEmpty() && '.' in pieces[1] &&
            !pieces[1].startsWith('.') && !pieces[1].endsWith('.')
    }

    private fun isPhone(value: String): Boolean {
        var digits = 0
        for (ch in value) when {
            ch in '0'..'9' -> digits += 1
            ch == ' ' || ch == '+' || ch == '-' || ch == '(' || ch == ')' -> Unit
            else -> return false
        }
        // "555-1234" passes with seven digits, but "12-34" fails.
        return digits >= 7
    }

    private fun isCode(value: String): Boolean {
        if (value.length !in 4..40) return false
        var digit = false
        for (ch in value) {
            // Only ASCII letters, digits, hyphens and underscores are allowed, and at least one
            // digit is needed. So "AB-12" passes and "hello" fails.
            if (ch.code >= 0x80 || (!ch.isLetterOrDigit() && ch != '-' && ch != '_')) return false
            if (ch.isDigit()) digit = true
        }
        return digit
    }

    /** A tab or a Unicode space separator; line breaks are not spaces here. */
    private fun Char.isSpace(): Boolean =
        this == '\t' || Character.getType(this) == Character.SPACE_SEPARATOR.toInt()

    private fun Char.isNewline(): Boolean =
        this == '\n' || this == '\r' || code == 0x0B || code == 0x0C || code == 0x85 ||
            code == 0x2028 || code == 0x2029
}
