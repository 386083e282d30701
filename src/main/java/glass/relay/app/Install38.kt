/*
 * Acts as a StoreListing callback, and each listing passed in goes straight to install.
 */
package glass.relay.app

import glass.relay.app.conversation.ConversationHub
import glass.relay.bridge.life.StoreListing

private class Install38(private val hub: ConversationHub) : (StoreListing) -> Unit {
    override fun invoke(listing: StoreListing) = hub.install(listing)
}
