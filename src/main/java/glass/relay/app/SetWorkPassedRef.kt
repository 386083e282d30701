package glass.relay.app

import glass.relay.app.conversation.ConversationHub

/** Stores the list of passed work ids. */
class SetWorkPassedRef(private val hub: ConversationHub) {
  /**
   * The whole list is handed over, and an empty list too.
   */
  operator fun invoke(ids: List<String>) = hub.setWorkPassed(ids)
}
