/*
 * Wraps the hub's leaveDay call as a bare no-argument function value.
 */
package glass.relay.app

import glass.relay.app.conversation.ConversationHub

internal class LeaveDayRef(private val hub: ConversationHub) : () -> Unit {
    override fun invoke() { hub.leaveDay() }
}
