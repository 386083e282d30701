package glass.relay.bridge.conversation

/** A reaction as it travels on the wire; [Companion.decode] returns null for
 *  anything malformed, including an emoji that is neither empty nor valid. */
data class ReactionFrame(val seq: Long, val by: Reaction.By, val emoji: String, val at: Long) {
    companion object {
        fun decode(value: Any?): ReactionFrame? {
            val o = value as? org.json.JSONObject ?: return null
            val seq = glass.relay.bridge.conversation.wholeNumber(o.opt("seq")) ?: return null
            val by = Reaction.By.wire(o.opt("by") as? String ?: return null) ?: return null
            val emoji = o.opt("emoji") as? String ?: return null
            // Empty is let through because it is the clear that pick sends.
            if (emoji.isNotEmpty() && !Reaction.isValid(emoji)) return null
            // A missing or non-numeric at becomes 0 rather than failing the frame.
            val at = (o.opt("at") as? Number)?.toLong() ?: 0L
            return ReactionFrame(seq, by, emoji, at)
        }
    }
}
