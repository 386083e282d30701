/*
 * Same forwarding as CrmRef65: the PeopleSession callback goes to hub.crm and is never called
 * here.
 */
package glass.relay.app

import glass.relay.app.conversation.ConversationHub
import glass.relay.bridge.people.PeopleSession

class CrmRef77(private val hub: ConversationHub) : ((PeopleSession) -> Unit) -> Unit {
    override fun invoke(onSession: (PeopleSession) -> Unit) = hub.crm(onSession)
}
