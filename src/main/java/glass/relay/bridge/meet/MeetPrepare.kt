package glass.relay.bridge.meet

object MeetPrepare {
    /** True unless this is a review, the computer name is blank, or it is already among the
     *  prepared names (compared ignoring case). */
    fun sends(
        computer: String,
        prepared: Collection<String>,
        review: Boolean = false,
    ): Boolean {
        if (review) return false
        // Only the computer name is trimmed. Prepared names are compared as stored, ignoring case
        // only.
        val id = computer.trim().ifEmpty { return false }

        return prepared.none { it.equals(id, ignoreCase = true) }
    }

    /** The prefs key for the prepared names. */
    const val PREFS_KEY = "meet.prepared"
}
