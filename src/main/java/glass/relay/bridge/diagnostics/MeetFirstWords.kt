package glass.relay.bridge.diagnostics

import glass.relay.bridge.conversation.ConversationLine
import glass.relay.bridge.conversation.Speaker

/**
 * Decides whether the box spoke, from the conversation lines after a marker.
 */
object MeetFirstWords {

    /** Whether a box turn landed after [after], or anywhere in [lines] if no marker was passed. */
    fun heard(lines: List<ConversationLine>, after: String?): Boolean {
        // A marker not found scans every line; a marker on the last line leaves nothing to scan.
        val start = after?.let { id -> lines.indexOfFirst { it.id == id }.takeIf { it >= 0 }?.plus(1) }
            ?: 0
        if (start >= lines.size) return false

        return lines.subList(start, lines.size).any {
            // Empty box lines do not count as speech.
            it.speaker == Speaker.Box && it.text.isNotEmpty()
        }
    }
}
