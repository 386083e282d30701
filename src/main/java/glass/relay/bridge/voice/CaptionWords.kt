/*
 * Word helpers for caption text: splitting into finished words, detecting sentence ends, and
 * stripping trailing joining punctuation.
 */
package glass.relay.bridge.voice

object CaptionWords {
    private val WS = Regex("\\s+")
    fun whole(text: String, isTyped: Boolean): List<String> {
        val words = text.split(WS).filter(String::isNotEmpty).toMutableList()
        // A trailing word without a following space or closing mark may still be growing
        if (!isTyped) {
            val tail = words.lastOrNull()
            // For example, "hello wor" gives only "hello", while "hello world." keeps both words.
            if (tail != null && text.lastOrNull()?.let { !it.isWhitespace() && tail.last() !in CLOSERS } == true) {
                words.removeAt(words.size - 1)
            }
        }
        return words
    }

    fun endsSentence(word: String): Boolean {
        var core = word
        while (core.isNotEmpty() && core.last() in "\"\u201D\u00BB)]") core = core.dropLast(1)
        val last = core.lastOrNull() ?: return false
        // Closing quotes and brackets are stripped first. A final period with another period
        // before it, as in "e.g.", does not end a sentence.
        if (last == '.' && core.dropLast(1).contains('.')) return false
        return last in ".!?\u2026"
    }

    fun ending(word: String): String {
        var core = word
        // For example, "well," becomes "well".
        while (core.isNotEmpty() && core.last() in ",;:\u2013\u2014-") core = core.dropLast(1)
        return core
    }

    internal val CLOSERS = setOf('.', ',', '!', '?', ';', ':', '\u2026', '"', '\u201D', '\u00BB', ')')
}
