package glass.relay.bridge.voice

import glass.relay.bridge.conversation.ConversationLine
import glass.relay.bridge.conversation.Speaker
import java.text.BreakIterator
import java.util.Locale

/**
 * What the current turn of a conversation says — the last words heard and the
 * last answer, each cut to fit.
 */
object VoiceCaption {

    /** Longest heard line and longest answer shown, in characters. */
    const val HEARD_LIMIT = 90
    const val ANSWER_LIMIT = 110

    /**
     * Returns `(heard, answer)` for the lines after the one with id [after], or for
     * all lines when it is null or not found. Either is null when the turn has none;
     * an answer counts only when it comes after the heard line.
     */
    fun of(lines: List<ConversationLine>, after: String?): Pair<String?, String?> {
        // An id that is not in the list gives -1 from indexOfFirst, so the turn starts at 0 and
        // covers every line.
        val start = if (after == null) 0 else lines.indexOfFirst { it.id == after }.let { if (it >= 0) it + 1 else 0 }
        val turn = lines.drop(start)

        val heard = turn.indexOfLast { it.speaker == Speaker.You && it.text.isNotEmpty() }
        val answer = turn.indexOfLast { it.speaker == Speaker.Box && it.text.isNotEmpty() }

        // indexOfLast gives -1 when no line matches, and getOrNull(-1) is null. With no heard
        // line, any answer counts, since every index is above -1.
        return Pair(
            turn.getOrNull(heard)?.text?.let { current(it, HEARD_LIMIT) },

            turn.getOrNull(answer)
                ?.takeIf { answer > heard }
                ?.shown?.let { current(it, ANSWER_LIMIT) },
        )
    }

    /**
     * Shortens [text] to at most [limit] characters when it does not fit.
     *
     * Keeps the last whole sentences that fit. When not even the last sentence fits,
     * keeps its end, starting after the first space, behind an ellipsis.
     */
    fun current(text: String, limit: Int, locale: Locale = Locale.getDefault()): String {
        val line = text.trim()
        // A limit of 0 or 1 leaves no room for an ellipsis and text, so the trimmed line comes
        // back whole.
        if (line.length <= limit || limit <= 1) return line

        val sentences = buildList {
            val breaks = BreakIterator.getSentenceInstance(locale).apply { setText(line) }
            var start = breaks.first()
            var end = breaks.next()
            while (end != BreakIterator.DONE) {
                val s = line.substring(start, end).trim()
                if (s.isNotEmpty()) add(s)
                start = end
                end = breaks.next()
            }
        }

        // Take whole sentences from the end while they still fit.
        var tail = ""
        for (sentence in sentences.asReversed()) {
            val added = if (tail.isEmpty()) sentence else "$sentence $tail"
            if (added.length > limit) break
            tail = added
        }
        if (tail.isNotEmpty()) return tail

        // One sentence on its own and still too long. Keep the end of it.
        val last = sentences.lastOrNull() ?: line
        // One character is kept back for the ellipsis, so the result is at most limit long: a
        // limit of 10 keeps the last 9.
        val cut = last.takeLast(limit - 1)
        val space = cut.indexOf(' ')
        return "…" + (if (space >= 0) cut.substring(space + 1) else cut).trim().ifEmpty { cut }
    }
}
