/*
 * Acts as a String callback that passes the app id unchanged to leftApp.
 */
package glass.relay.app

import glass.relay.app.conversation.ConversationHub

private class LeftApp49(private val hub: ConversationHub) : (String) -> Unit {
    override fun invoke(appId: String) = hub.leftApp(appId)
}
