/*
 * Two-string function value; both strings reach hub.askForCalendar in the same order, unchecked.
 */
package glass.relay.app

import glass.relay.app.conversation.ConversationHub

class AskForCalendarRef(private val hub: ConversationHub) : (String, String) -> Unit {
    override fun invoke(first: String, second: String) = hub.askForCalendar(first, second)
}
