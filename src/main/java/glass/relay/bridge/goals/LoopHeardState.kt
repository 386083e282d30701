package glass.relay.bridge.goals

/** Where a pending Heard request stands. */
public enum class LoopHeardState(public val wire: String) {
    New("new"), Handed("handed"), Done("done"), Dismissed("dismissed"), Kept("kept"),
    /** Any state this build does not know. */
    Unknown("unknown"),
    ;

    public companion object {
        /**
         * Case-sensitive match; any unmatched word becomes Unknown, so an unfamiliar state never
         * fails decoding.
         */
        public fun of(raw: String): LoopHeardState = entries.firstOrNull { it.wire == raw } ?: Unknown
    }
}
