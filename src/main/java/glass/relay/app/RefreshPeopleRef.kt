/*
 * No-argument function value that triggers hub.refreshPeople on the wrapped hub.
 */
package glass.relay.app

import glass.relay.app.conversation.ConversationHub

class RefreshPeopleRef(private val hub: ConversationHub) : () -> Unit {
    override fun invoke() = hub.refreshPeople()
}
