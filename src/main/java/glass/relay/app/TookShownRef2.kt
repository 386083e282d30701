/*
 * Bridges a bare no-argument function value to the hub's tookShown call.
 */
package glass.relay.app

import glass.relay.app.conversation.ConversationHub

internal class TookShownRef2(private val hub: ConversationHub) : () -> Unit {
    override fun invoke() {
        hub.tookShown()
    }
}
