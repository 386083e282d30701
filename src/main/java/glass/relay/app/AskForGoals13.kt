/*
 * Wraps the hub's askForGoals so it can be passed around as a no-argument function.
 */
package glass.relay.app

import glass.relay.app.conversation.ConversationHub

/** Bound call to [ConversationHub.askForGoals]. */
internal class AskForGoals13(private val hub: ConversationHub) : () -> Unit {
    override fun invoke() = hub.askForGoals()
}
