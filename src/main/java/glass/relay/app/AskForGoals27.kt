/*
 * Exposes askForGoals as a no-argument function that holds only the hub.
 */
package glass.relay.app

import glass.relay.app.conversation.ConversationHub

private class AskForGoals27(private val hub: ConversationHub) : () -> Unit {
    override fun invoke() = hub.askForGoals()
}
