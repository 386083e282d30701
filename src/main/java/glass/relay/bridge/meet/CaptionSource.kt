package glass.relay.bridge.meet

import glass.relay.bridge.conversation.ConversationLine
import glass.relay.bridge.conversation.Speaker

/** Picks the box's answer from the conversation lines for a frame's caption. */
object CaptionSource {

    /** The latest non-empty box line after the anchor line (or from the
     * start when the anchor is absent or not found), provided it comes after
     * the latest non-empty line of yours; null otherwise. */
    fun answer(lines: List<ConversationLine>, anchor: String?): ConversationLine? {
        // An anchor id that is not found reads from the start, the same as no anchor. A found
        // anchor line is itself left out.
        val from = anchor?.let { a -> lines.indexOfFirst { it.id == a }.let { if (it < 0) 0 else it + 1 } } ?: 0
        if (from > lines.size) return null
        val tail = lines.subList(from, lines.size)
        val youAt = tail.indexOfLast { it.speaker == Speaker.You && it.text.isNotEmpty() }
        val boxAt = tail.indexOfLast { it.speaker == Speaker.Box && it.text.isNotEmpty() }
        // A box line that is older than your latest line gives null, so an answer to an earlier
        // question is not shown.
        return if (boxAt >= 0 && (youAt < 0 || boxAt > youAt)) tail[boxAt] else null
    }
}
