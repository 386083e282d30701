package glass.relay.bridge.goals

/** What the assistant thought it heard a request to do. */
public enum class LoopHeardKind(public val wire: String) {
    Do("do"), Remember("remember"), Watch("watch"),
    /** Any kind this build does not know. */
    Unknown("unknown"),
    ;

    public companion object {
        /**
         * Matching is case-sensitive; any unmatched word becomes Unknown, so unfamiliar kinds
         * still decode.
         */
        public fun of(raw: String): LoopHeardKind = entries.firstOrNull { it.wire == raw } ?: Unknown
    }
}
