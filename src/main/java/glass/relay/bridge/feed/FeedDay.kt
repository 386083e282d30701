package glass.relay.bridge.feed

import glass.relay.bridge.conversation.DayLabel

// One day on the feed: its id, optional label, and items.
data class FeedDay(
    val id: String,
    val label: DayLabel?,
    val items: List<FeedItem>,
)
