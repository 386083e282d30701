package glass.relay.bridge.feed

/**
 * What the reader is told.
 *
 * [Empty] and [Unreachable] both show nothing but mean different things:
 * the first is a true fact, the second is a failure.
 */
sealed class FeedPhase {
    data object Loading : FeedPhase()

    /** The read finished, nothing is held and nothing was unreached. */
    data object Empty : FeedPhase()

    /** Items are held; [fault] is what partly failed, if anything. */
    data class Shown(val fault: FeedFault?) : FeedPhase()

    /** Nothing to show, and no way to say that nothing is there. */
    data class Unreachable(val why: FeedFault) : FeedPhase()

    companion object {
        /**
         * Reads off what is held and what the read said.
         *
         * Held items beat reading; a failed read or the [unreached] kinds
         * ride alongside them as the fault.
         */
        fun of(
            items: List<FeedItem>,
            read: FeedRead,
            unreached: List<String> = emptyList(),
        ): FeedPhase {
            // Repeats go and an empty list means no fault, so ["a", "a"] becomes Unreached(["a"]).
            val fault = unreached.distinct().takeIf { it.isNotEmpty() }?.let(FeedFault::Unreached)
            // With items held, a read still in progress shows them rather than Loading.
            if (items.isNotEmpty()) {
                // A failed read outranks the unreached kinds as the fault shown.
                return (read as? FeedRead.Failed)?.let { Shown(it.why) } ?: Shown(fault)
            }

            return when (read) {
                FeedRead.Reading -> Loading

                FeedRead.Read -> {
                    // A finished read with unreached kinds is a failure, not a true empty feed.
                    if (fault != null) {
                        Unreachable(fault)
                    } else {
                        Empty
                    }
                }

                is FeedRead.Failed -> Unreachable(read.why)
            }
        }
    }
}
