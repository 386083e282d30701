package glass.relay.bridge.meet

/**
 * The voice/text switch: the wire string, and the parse of it.
 */
enum class MeetMode(val wire: String) {
    /** The voice meet. */
    VOICE("voice"),

    /** Speech off; the meet runs as text instead. */
    TEXT("text");

    /**
     * The match is exact and case-sensitive, so "Voice" gives null.
     */
    companion object {
        /**
         * The mode with this wire string; unknown or missing wires give null.
         */
        fun of(raw: String?): MeetMode? = entries.firstOrNull { it.wire == raw }
    }
}
