/*
 * Turns a StoreQuery callback into a direct call to askForStore with the same query.
 */
package glass.relay.app

import glass.relay.app.conversation.ConversationHub
import glass.relay.bridge.life.StoreQuery

private class AskForStore37(private val hub: ConversationHub) : (StoreQuery) -> Unit {
    override fun invoke(query: StoreQuery) = hub.askForStore(query)
}
