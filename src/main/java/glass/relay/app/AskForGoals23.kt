/*
 * Wraps the hub's askForGoals as a no-argument function; each invoke makes exactly one hub call.
 */
package glass.relay.app

import glass.relay.app.conversation.ConversationHub

/** Bound call to [ConversationHub.askForGoals]. */
internal class AskForGoals23(private val hub: ConversationHub) : () -> Unit {
    override fun invoke() = hub.askForGoals()
}
