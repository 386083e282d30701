package glass.relay.bridge.feed

import glass.relay.bridge.jobs.DoneCard

/** The feed on the phone, as read from the bridge. */
data class PhoneFeed(
    val done: List<DoneCard> = emptyList(),
    val more: Boolean = false,
    val read: FeedRead = FeedRead.Reading,
)
