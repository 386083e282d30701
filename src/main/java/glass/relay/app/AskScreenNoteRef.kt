package glass.relay.app

import glass.relay.app.conversation.ConversationHub

/** Asks the hub to start a screen note. */
class AskScreenNoteRef(private val hub: ConversationHub) {
  /**
   * Takes no arguments and passes back whatever askScreenNote returns.
   */
  operator fun invoke() = hub.askScreenNote()
}
