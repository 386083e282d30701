/*
 * Function value forwarding a PeopleSession callback to hub.crm; this class never invokes the
 * callback itself.
 */
package glass.relay.app

import glass.relay.app.conversation.ConversationHub
import glass.relay.bridge.people.PeopleSession

class CrmRef65(private val hub: ConversationHub) : ((PeopleSession) -> Unit) -> Unit {
    override fun invoke(onSession: (PeopleSession) -> Unit) = hub.crm(onSession)
}
