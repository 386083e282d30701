package glass.relay.bridge.jobs

/** A session's run-state, keyed by its wire name. */
enum class SessionRunState(val wire: String) {
    Running("running"),
    Waiting("waiting"),
    Idle("idle"),
    Finished("finished"),
    Failed("failed");

    /**
     * Exact, case-sensitive match; unknown names yield null rather than a default.
     */
    companion object {
        /** The state with this wire name, or null when unknown. */
        fun of(raw: String) = entries.firstOrNull { it.wire == raw }
    }
}
