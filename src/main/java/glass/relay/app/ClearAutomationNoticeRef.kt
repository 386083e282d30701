/*
 * Callable wrapper around one hub method.
 */
package glass.relay.app

import glass.relay.app.conversation.ConversationHub

/** Clears the automation notice. */
class ClearAutomationNoticeRef(private val hub: ConversationHub) {
  /**
   * Return type is inferred from the hub call.
   */
  operator fun invoke() = hub.clearAutomationNotice()
}
