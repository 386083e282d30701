package glass.relay.bridge.conversation

import java.text.BreakIterator

/** Counts and cuts text by user-perceived characters as [BreakIterator] sees them, not by
 *  UTF-16 units. */
object Characters {

    fun count(text: String): Int {
        if (text.isEmpty()) return 0
        val it = BreakIterator.getCharacterInstance()
        it.setText(text)
        var n = 0
        // Each boundary past the start closes one character, so "e" with a combining accent counts
        // once.
        while (it.next() != BreakIterator.DONE) n++
        return n
    }

    /** The first [max] characters, never broken mid-character. */
    fun prefix(text: String, max: Int): String {
        if (max <= 0 || text.isEmpty()) return ""
        val it = BreakIterator.getCharacterInstance()
        it.setText(text)
        var end = 0
        repeat(max) { _ ->
            end = it.next()
            // Text shorter than max characters comes back whole.
            if (end == BreakIterator.DONE) return text
        }
        return text.substring(0, end)
    }
}
