/*
 * Function value passing a person id string to hub.openPerson unchanged.
 */
package glass.relay.app

import glass.relay.app.conversation.ConversationHub

class OpenPersonRef(private val hub: ConversationHub) : (String) -> Unit {
    override fun invoke(personId: String) = hub.openPerson(personId)
}
