/*
 * No-argument function value that calls hub.morePeople on the wrapped hub.
 */
package glass.relay.app

import glass.relay.app.conversation.ConversationHub

class MorePeopleRef(private val hub: ConversationHub) : () -> Unit {
    override fun invoke() = hub.morePeople()
}
