package glass.relay.app

import glass.relay.app.conversation.ConversationHub

/** Requests the list of automations from the hub. */
class AskForAutomationsRef(private val hub: ConversationHub) {
  /**
   * Takes no arguments and passes back whatever askForAutomations returns.
   */
  operator fun invoke() = hub.askForAutomations()
}
