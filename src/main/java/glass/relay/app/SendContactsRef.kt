/*
 * Suspending function value; the contact JSON list reaches hub.sendContacts, so callers need a
 * coroutine.
 */
package glass.relay.app

import glass.relay.app.conversation.ConversationHub
import org.json.JSONObject

class SendContactsRef(private val hub: ConversationHub) : suspend (List<JSONObject>) -> Unit {
    override suspend fun invoke(contacts: List<JSONObject>) = hub.sendContacts(contacts)
}
