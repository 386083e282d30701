/*
 * Forwards a card press, with its card and optional feed item, straight to the hub's
 * answerFeedCard.
 */
package glass.relay.app

import glass.relay.app.conversation.ConversationHub
import glass.relay.bridge.conversation.CardLine
import glass.relay.bridge.conversation.CardPress
import glass.relay.bridge.feed.FeedItem

/** Answers a feed card's press through the hub. */
class AnswerFeedCardRef(private val hub: ConversationHub) {
  /**
   * A null item is passed through unchanged.
   */
  operator fun invoke(
    card: CardLine,
    press: CardPress,
    item: FeedItem?,
  ) = hub.answerFeedCard(card, press, item)
}
