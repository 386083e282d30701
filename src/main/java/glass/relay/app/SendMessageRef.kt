package glass.relay.app

import glass.relay.app.conversation.ConversationHub
import glass.relay.bridge.conversation.Composed

/** Operator invoke -> sends the given text through the hub. */
class SendMessageRef(private val hub: ConversationHub) {
  /**
   * Returns the hub's Composed value directly, so callers see what send produced.
   */
  operator fun invoke(text: String): Composed = hub.send(text)
}
