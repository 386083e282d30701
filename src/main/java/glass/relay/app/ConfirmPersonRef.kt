/*
 * Function value passing a person id and a confirmed flag to hub.confirmPerson unchanged.
 */
package glass.relay.app

import glass.relay.app.conversation.ConversationHub

class ConfirmPersonRef(private val hub: ConversationHub) : (String, Boolean) -> Unit {
    override fun invoke(personId: String, confirmed: Boolean) = hub.confirmPerson(personId, confirmed)
}
