package glass.relay.bridge.work

/** Test states that have a word of their own. */
enum class WorkTestWords {
    /**
     * Ordinals follow declaration order, so reordering changes ordinal and compareTo.
     */
    NotTested,
    Failed,
}
