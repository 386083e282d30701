/*
 * Exposes closeWorkshop as a no-argument function backed by the stored hub.
 */
package glass.relay.app

import glass.relay.app.conversation.ConversationHub

private class CloseWorkshop42(private val hub: ConversationHub) : () -> Unit {
    override fun invoke() = hub.closeWorkshop()
}
