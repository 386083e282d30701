package glass.relay.app

import glass.relay.app.conversation.ConversationHub
import glass.relay.bridge.life.AutomationRow

/** Toggles one automation through the hub. */
class ToggleAutomationRef(private val hub: ConversationHub) {
  /**
   * The whole AutomationRow is handed over, not just an id.
   */
  operator fun invoke(automation: AutomationRow) = hub.toggleAutomation(automation)
}
