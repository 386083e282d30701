package glass.relay.bridge.glasses

/**
 * Bookkeeping for a film pause: whether a clip is holding the pause, and
 * whether a conversation was open when it began.
 */
class FilmPause {
    /** Was a conversation open at [began]? Cleared in [ended]. */
    var quieted: Boolean = false
        private set

    /**
     * A clip has started. Only the first call pauses; it records whether a
     * conversation was open and returns that.
     */
    fun began(conversationOpen: Boolean): Boolean {
        // A second clip while paused returns false, so only the first caller acts on the open
        // conversation.
        if (paused) return false
        paused = true
        quieted = conversationOpen
        return conversationOpen
    }

    /**
     * The clip is done, however it ended. Returns whether a conversation was
     * open at [began]; the pause state clears here.
     */
    fun ended(): Boolean {
        // An ended() with no matching began() returns false and changes nothing.
        if (!paused) return false
        paused = false
        val wasVisible = quieted
        quieted = false
        return wasVisible
    }

    /** Is a clip pausing right now? */
    var paused: Boolean = false
        private set
}
