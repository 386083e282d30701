/*
 * Builds the text of each spoken item from streamed pieces, keyed by item id. delta places a piece
 * at a character offset, or otherwise passes it through merge to drop overlap with the held text.
 * done sets the final text and locks the item against later pieces. cleaned strips stutters and
 * doubled words.
 */
package glass.relay.bridge.voice

class CaptionTranscript {
    private class Item(var text: String = "", var isFinal: Boolean = false) {
        val offsets: MutableSet<Int> = mutableSetOf()
    }

    private val items: MutableMap<String, Item> = mutableMapOf()

    fun delta(piece: String, item: String, offset: Int? = null): String {
        val slot = items.getOrPut(item) { Item() }
        if (slot.isFinal || piece.isEmpty()) return slot.text

        if (offset != null) {
            // An offset that was already applied is a resend and is skipped.
            if (offset in slot.offsets) return slot.text
            slot.offsets.add(offset)
            val have = slot.text.length
            when {
                // For example, held "Hello wor" (length 9) and piece "world" at offset 6: 9 minus
                // 6 is 3, so only "ld" is added. A piece that lies wholly inside the held text
                // adds nothing.
                have <= offset -> slot.text += piece
                piece.length > have - offset -> slot.text += piece.slice((have - offset) until piece.length)
            }
        } else {
            slot.text = merge(slot.text, piece)
        }
        return slot.text
    }

    fun done(text: String?, item: String): String {
        val slot = items.getOrPut(item) { Item() }
        // A null or blank final text keeps what the pieces built.
        if (!text.isNullOrBlank()) slot.text = text
        slot.isFinal = true
        return slot.text
    }

    fun text(of: String): String? = items[of]?.text

    fun isFinal(item: String): Boolean = items[item]?.isFinal ?: false

    companion object {
        private val WS = Regex("\\s+")
        fun merge(held: String, piece: String): String {
            if (piece.isEmpty()) return held
            if (held.isEmpty()) return piece

            // A piece that starts with all the held text is a fuller resend and replaces it. A
            // piece that is a prefix of 3 or more characters, or a suffix of 4 or more, of the
            // held text adds nothing.
            if (piece.startsWith(held)) return piece
            if ((piece.length >= 3 && held.startsWith(piece)) ||
                (piece.length >= 4 && held.endsWith(piece))
            ) {
                return held
            }

            // The piece may continue a word that was cut off at the end of the held text
            val joining = !held.last().isWhitespace() && !piece.first().isWhitespace()
            if (joining) {
                val word = held.takeLastWhile { !it.isWhitespace() }
                if (word.length >= 2 && piece.length > word.length && piece.startsWith(word)) {
                    return held.dropLast(word.length) + piece
                }
            }

            // Drop words the piece repeats from the end of the held text
            val old = held.split(WS).filter(String::isNotEmpty)
            val fresh = piece.split(WS).filter(String::isNotEmpty)
            if (fresh.size > 2 && old.size >= 2) {
                val limit = minOf(old.size, fresh.size - 1)
                // The longest overlap is tried first, and at least one new word always remains.
                // For example, held "we went to the park" and piece "the park and then" match at n
                // = 2 and give "we went to the park and then".
                for (n in limit downTo 2) {
                    val tail = old.takeLast(n)
                    if (tail.joinToString(" ").length < 6) continue
                    if (tail == fresh.take(n)) {
                        return held + " " + fresh.drop(n).joinToString(" ")
                    }
                }
            }
            // Otherwise the piece is appended with no space added.
            return held + piece
        }

        /**
         * Removes a capitalised fragment repeated at the start of a longer word, so "HelHello"
         * becomes "Hello".
         */
        private val STUTTER =
            Regex("(?<!\\p{L})(\\p{Lu}\\p{Ll}+)(?=\\1\\p{Ll})")
        /**
         * Removes a whole word that whitespace and the same word follow, matching case, so "the
         * the cat" becomes "the cat".
         */
        private val REPEATED = Regex("(?<![\\p{L}'’])(\\p{L}+)\\s+(?=\\1(?![\\p{L}'’]))")
        fun cleaned(text: String): String =
            listOf(STUTTER, REPEATED).fold(text) { acc, re -> re.replace(acc, "") }
    }
}
