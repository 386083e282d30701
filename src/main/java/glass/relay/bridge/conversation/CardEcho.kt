/*
 * Decides whether a card's first text block only restates the plain message just before it. said
 * finds that earlier message, repeats compares both texts once normalized, and hidden returns the
 * index of the block to suppress.
 */
package glass.relay.bridge.conversation

/**
 * Card blocks that say what they did without acting like a second message.
 */
object CardEcho {
    /**
     * Shortest normalized note that may match as a substring of the earlier text; shorter notes
     * must equal it whole.
     */
    private const val MINIMUM = 12

    fun said(index: Int, rows: List<ConversationRow>): String? {
        if (index <= 0 || index > rows.size) return null
        // Walks back from the row before index, skipping Work and Job rows, and the first Line
        // decides: only a Box line with no card counts.
        for (row in rows.subList(0, index).asReversed()) when (row) {
            is ConversationRow.Work, is ConversationRow.Job -> continue
            is ConversationRow.Line ->
                return if (row.line.speaker == Speaker.Box && row.line.card == null) row.line.text.trim().ifEmpty { null } else null
            is ConversationRow.Day, is ConversationRow.Proposal ->
                return null
        }
        return null
    }

    fun repeats(text: String, said: String?): Boolean {
        if (said == null) return false
        val note = normalized(text)
        val previous = normalized(said)
        if (note.isEmpty()) return false
        // "Done." normalizes to "done", which is under 12 characters, so it only repeats an
        // earlier text that is exactly "done".
        return note == previous || (note.length >= MINIMUM && previous.contains(note))
    }

    /** Index of the first text block, if it only says what the answer already said. */
    fun hidden(card: Card, said: String?): Int? {
        if (said == null) return null
        for ((index, block) in card.blocks.withIndex()) {
            val first = block as? Card.Block.Text ?: continue
            // Only the first text block is compared, and a Mono one is never hidden.
            if (first.style == Card.TextStyle.Mono) return null
            return if (repeats(first.text, said)) index else null
        }
        return null
    }

    private fun normalized(s: String): String =
        s.lowercase().split(Regex("\\s+")).filter(String::isNotEmpty)
            .joinToString(" ").trim('.', '!', '?', '…', ':', ';', ',', ' ')
}
