package glass.relay.bridge.feed

/**
 * Whether the relays were read, and how the read ended.
 */
sealed class FeedRead {
    data object Reading : FeedRead()

    /** The read finished. */
    data object Read : FeedRead()

    data class Failed(val why: FeedFault) : FeedRead()

    companion object {
        /**
         * With AI an unreachable relay is reported as [FeedFault.CannotReach];
         * without it the read counts as finished.
         */
        fun unreachable(hasAI: Boolean): FeedRead = if (hasAI) Failed(FeedFault.CannotReach) else Read

        /**
         * The read before any relay is linked: none with AI, otherwise the
         * same as [unreachable] without AI.
         */
        fun unlinked(hasAI: Boolean): FeedRead? = if (hasAI) null else unreachable(false)
    }
}
