/*
 * Exposes askForScratchpads as a no-argument function backed by the stored hub.
 */
package glass.relay.app

import glass.relay.app.conversation.ConversationHub

private class AskForScratchpads35(private val hub: ConversationHub) : () -> Unit {
    override fun invoke() = hub.askForScratchpads()
}
