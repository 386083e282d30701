package glass.relay.bridge.conversation

/**
 * A selectable voice personality.
 * Mirrors the daemon registry's id/name/pitch/sample as [id], [boxName],
 * [boxPitch] and [boxSample].
 */
data class TalkPersonality(
    val id: String,
    val boxName: String,
    val boxPitch: String,
    val boxSample: String,
) {
    /**
     * CHOSEN_KEY only marks that the user has chosen. asksPersonality receives its presence as the
     * chosen flag, and never sees the value stored under it.
     */
    companion object {
        /**
         * Key-value marker: present once the user has picked a personality.
         */
        const val CHOSEN_KEY = "agent.personality.chosen"
    }

    /** Local words key for a known personality id; null for any other id. */
    val wordsKey: String?
        get() =
            when (id) {
                "butler" -> "personality_butler"
                "locked-in" -> "personality_locked_in"
                "steady" -> "personality_steady"
                "insider" -> "personality_insider"
                else -> null
            }
}
