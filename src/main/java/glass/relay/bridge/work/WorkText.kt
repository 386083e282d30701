package glass.relay.bridge.work

import glass.relay.bridge.feed.FeedItem

/**
 * What the wearer is told about a piece of work: a fixed state, or one that carries the
 * name, computer, text, feed status or feed line it is about.
 */
sealed class WorkText {
    data object NotSentYet : WorkText()

    /**
     * Kept apart from NotSentYet so the wearer learns the work lacks a recipient.
     */
    data object NotSentNoRecipient : WorkText()

    data object NotBookedYet : WorkText()

    data object WaitingItsTurn : WorkText()

    data class WaitingOn(val who: String) : WorkText()
    data class StartsAfter(val name: String) : WorkText()
    /**
     * The computer may be null, so this state can be shown without naming one.
     */
    data class NotAnswering(val computer: String?) : WorkText()
    data class Said(val text: String) : WorkText()

    data class FeedState(val status: FeedItem.Status) : WorkText()

    data class Feed(val line: FeedItem.Line) : WorkText()
}
