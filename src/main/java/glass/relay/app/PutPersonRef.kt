/*
 * Function value passing a PersonPut to hub.putPerson; nothing here validates it.
 */
package glass.relay.app

import glass.relay.app.conversation.ConversationHub
import glass.relay.bridge.people.PersonPut

class PutPersonRef(private val hub: ConversationHub) : (PersonPut) -> Unit {
    override fun invoke(person: PersonPut) = hub.putPerson(person)
}
