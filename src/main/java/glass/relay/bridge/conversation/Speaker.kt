package glass.relay.bridge.conversation

/** Whose hand a line of transcript is in. */
enum class Speaker {
    You,
    Box,
    Work,

    /** A frame. Not text at all, but it belongs in the record in order. */
    Card,
    ;

    /**
     * Card has no wire role, so wire never yields it; a frame enters the record some other way.
     */
    companion object {
        /** Maps a wire role to a speaker; null for anything unknown. */
        fun wire(role: String): Speaker? =
            when (role) {
                "user" -> You
                "assistant" -> Box
                "tool" -> Work
                else -> null
            }
    }
}
