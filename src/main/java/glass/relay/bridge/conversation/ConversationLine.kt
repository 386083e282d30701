package glass.relay.bridge.conversation

import glass.relay.bridge.attach.Attachment
import java.util.UUID

/**
 * One thing in the conversation: a timestamped line - what you said, what the room answered, or
 * what the work did as it happened.
 *
 * A [Speaker.Work] line is folded into a work summary before it is shown. See [ConversationRows].
 *
 * @property at when it happened (epoch millis). `0` is unknown: such a line is not dated, so it
 *   never opens a day of its own.
 * @property settled true once the line has finished.
 * @property cut the line was stopped mid-sentence; [shown] then ends it with an ellipsis.
 * @property card the read's composed card, if any.
 * @property reactions your reactions to this line.
 */
data class ConversationLine(
    val id: String = UUID.randomUUID().toString(),
    val speaker: Speaker,
    val text: String,
    val at: Long,
    val settled: Boolean,
    val seq: Long? = null,
    val target: String = "",
    val job: String = "",
    val cut: Boolean = false,
    val card: CardLine? = null,
    val reactions: LineReactions = LineReactions(),
    /* What was attached to the line. */
    val attachments: List<Attachment> = emptyList(),
    val photo: SaidPhoto? = null
) {
    /**
     * What the read puts on screen. A line that is not cut shows its [text] as it is. A cut line has
     * trailing full stops, commas, semicolons and colons dropped and ends with `…`, unless it already
     * ends with one; a cut line with nothing left shows its [text] unchanged.
     */
    val shown: String
        get() = if (!cut) {
            text
        } else {
            // Example: cut text "Let me check, " shows as "Let me check…". The second trim drops a
            // space left in front of removed punctuation, so "so ," becomes "so…".
            text.trim().trimEnd('.', ',', ';', ':').trim().let { kept ->
                if (kept.isEmpty()) {
                    // A cut line made only of punctuation, such as "...", keeps its raw text
                    // rather than showing a lone ellipsis.
                    text
                } else if (kept.endsWith("…")) {
                    // `…` is not among the trimmed characters, so it survives here and is never
                    // doubled.
                    kept
                } else {
                    "$kept…"
                }
            }
        }
}
