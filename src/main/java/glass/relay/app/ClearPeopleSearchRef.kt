/*
 * Wraps the hub as a no-argument function value that calls hub.clearPeopleSearch.
 */
package glass.relay.app

import glass.relay.app.conversation.ConversationHub

class ClearPeopleSearchRef(private val hub: ConversationHub) : () -> Unit {
    override fun invoke() = hub.clearPeopleSearch()
}
