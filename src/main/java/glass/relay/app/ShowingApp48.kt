/*
 * Acts as a String callback that passes the app id unchanged to showingApp.
 */
package glass.relay.app

import glass.relay.app.conversation.ConversationHub

private class ShowingApp48(private val hub: ConversationHub) : (String) -> Unit {
    override fun invoke(appId: String) = hub.showingApp(appId)
}
