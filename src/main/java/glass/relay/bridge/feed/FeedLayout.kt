/*
 * Holds feed items grouped as cards, running items, and days.
 */
package glass.relay.bridge.feed

data class FeedLayout(
    val cards: List<FeedItem>,
    val running: List<FeedItem>,
    val days: List<FeedDay>,
)
