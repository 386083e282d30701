/*
 * Acts as a String callback that passes the app id unchanged to removeApp.
 */
package glass.relay.app

import glass.relay.app.conversation.ConversationHub

private class RemoveApp40(private val hub: ConversationHub) : (String) -> Unit {
    override fun invoke(appId: String) = hub.removeApp(appId)
}
