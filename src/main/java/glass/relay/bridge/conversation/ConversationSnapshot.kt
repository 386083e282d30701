package glass.relay.bridge.conversation

/**
 * The persisted shape of the conversation: its [lines], the save time in
 * epoch milliseconds, and the [schemaVersion] they were written with.
 */
data class ConversationSnapshot(
    val lines: List<ConversationLine>,
    val savedAtMs: Long,
    val schemaVersion: Int = CURRENT_SCHEMA,
) {
    /**
     * A snapshot is readable only when its schemaVersion is in READABLE, which always includes
     * CURRENT_SCHEMA.
     */
    companion object {
        /** The snapshot revision the writer emits now. */
        const val CURRENT_SCHEMA = 1

        /** Schemas that can be read back. */
        val READABLE = setOf(CURRENT_SCHEMA)
    }
}
