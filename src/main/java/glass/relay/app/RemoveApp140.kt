/*
 * Forwards an app name string unchanged to the hub's removeApp through a function value.
 */
package glass.relay.app

import glass.relay.app.conversation.ConversationHub

/** Bound call to [ConversationHub.removeApp]. */
internal class RemoveApp140(private val hub: ConversationHub) : (String) -> Unit {
    override fun invoke(name: String) = hub.removeApp(name)
}
