/*
 * Forwards a day string to the held hub's askForDay, so callers can hold the call as a plain
 * function value.
 */
package glass.relay.app

import glass.relay.app.conversation.ConversationHub

/** Bound call to [ConversationHub.askForDay]. */
internal class AskForDay2(private val hub: ConversationHub) : (String) -> Unit {
    override fun invoke(day: String) = hub.askForDay(day)
}
