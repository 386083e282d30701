/*
 * Function value passing a search query string to hub.searchPeople unchanged.
 */
package glass.relay.app

import glass.relay.app.conversation.ConversationHub

class SearchPeopleRef(private val hub: ConversationHub) : (String) -> Unit {
    override fun invoke(query: String) = hub.searchPeople(query)
}
