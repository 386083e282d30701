package glass.relay.bridge.feed

/**
 * Why part of the feed could not arrive.
 */
sealed class FeedFault {
    data object Asleep : FeedFault()

    data object CouldNotRead : FeedFault()

    data object CannotReach : FeedFault()

    /**
     * FeedPhase.of builds this only from a non-empty list with repeats removed.
     */
    data class Unreached(val kinds: List<String>) : FeedFault()
}
