package glass.relay.bridge.jobs

// The outcome as the wire carries it. It is relayed, not derived: a value that
// matches no known wire name becomes `Unknown`.
enum class DoneOutcome(val wire: String) {
    Done("done"),
    Partly("partly"),
    Failed("failed"),
    Stopped("stopped"),
    Unknown("unknown");

    // Only a failure counts as a fault. Stopped is not a failure.
    val isFault: Boolean get() = this == Failed

    companion object {
        /**
         * Matching is exact and case-sensitive, so null or a name like "Done" becomes Unknown.
         */
        fun of(raw: String?): DoneOutcome = entries.firstOrNull { it.wire == raw } ?: Unknown
    }
}
