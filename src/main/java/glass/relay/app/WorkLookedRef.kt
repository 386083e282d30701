package glass.relay.app

import glass.relay.app.conversation.ConversationHub

/** Signals that the work view was looked at. */
class WorkLookedRef(private val hub: ConversationHub) {
  /**
   * Takes no arguments and passes back whatever workLooked returns.
   */
  operator fun invoke() = hub.workLooked()
}
