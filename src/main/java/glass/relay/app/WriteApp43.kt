/*
 * Acts as a String callback that hands the spoken text unchanged to writeApp.
 */
package glass.relay.app

import glass.relay.app.conversation.ConversationHub

private class WriteApp43(private val hub: ConversationHub) : (String) -> Unit {
    override fun invoke(spoken: String) = hub.writeApp(spoken)
}
