/*
 * Exposes the hub's react call as a plain two-string function value.
 */
package glass.relay.app

import glass.relay.app.conversation.ConversationHub

internal class ReactRef(private val hub: ConversationHub) : (String, String) -> Unit {
    override fun invoke(messageId: String, kind: String) {
        hub.react(messageId, kind)
    }
}
