package glass.relay.bridge.conversation

/** The note the composer shows about a draft: nothing, or that it is too long. */
sealed class ComposerNote {
    data object Empty : ComposerNote()
    /**
     * Carries the draft's count and the limit it exceeded.
     */
    data class TooLong(val count: Int, val limit: Int) : ComposerNote()
}
