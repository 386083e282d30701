package glass.relay.app

import glass.relay.app.conversation.ConversationHub

/** Operator invoke -> marks a call as seen. */
class SeenCallRef(private val hub: ConversationHub) {
  /**
   * The call id is forwarded as given; no checks are made here.
   */
  operator fun invoke(id: String) = hub.seenCall(id)
}
