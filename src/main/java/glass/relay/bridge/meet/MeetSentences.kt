package glass.relay.bridge.meet

import java.text.BreakIterator
import java.util.Locale

/** Splits a line into its sentences. */
object MeetSentences {
    /**
     * The trimmed, non-empty sentences of [text]. Sentences are split the way
     * the platform divides prose ([BreakIterator]) rather than at the first
     * period, so a dot inside an abbreviation or a number does not cut the
     * line. Whitespace-only input yields an empty list.
     */
    fun of(
        text: String,
        locale: Locale = Locale.getDefault(),
    ): List<String> {
        val breaker = BreakIterator.getSentenceInstance(locale)
        breaker.setText(text)
        var start = breaker.first()
        var end = breaker.next()
        val sentences = mutableListOf<String>()
        while (end != BreakIterator.DONE) {
            // Each span between two boundaries is one sentence; trimming drops its surrounding
            // whitespace, and a span that trims to nothing is skipped rather than kept as an empty
            // entry.
            val sentence = text.substring(start, end).trim()
            if (sentence.isNotEmpty()) sentences.add(sentence)
            start = end
            end = breaker.next()
        }
        return sentences
    }
}
