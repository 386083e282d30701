/*
 * Exposes the held hub's askForScratchpads as a no-argument function value for callers.
 */
package glass.relay.app

import glass.relay.app.conversation.ConversationHub

/** Bound call to [ConversationHub.askForScratchpads]. */
internal class AskForScratchpads137(private val hub: ConversationHub) : () -> Unit {
    override fun invoke() = hub.askForScratchpads()
}
