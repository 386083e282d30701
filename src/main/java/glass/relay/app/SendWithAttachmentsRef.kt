/*
 * Exposes the hub's sendWithAttachments call as a String-to-Composed function value.
 */
package glass.relay.app

import glass.relay.app.conversation.ConversationHub
import glass.relay.bridge.conversation.Composed

internal class SendWithAttachmentsRef(private val hub: ConversationHub) : (String) -> Composed {
    /**
     * The hub's Composed result is returned as is.
     */
    override fun invoke(text: String): Composed =
        hub.sendWithAttachments(text)
}
