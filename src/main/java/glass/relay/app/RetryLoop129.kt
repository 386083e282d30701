/*
 * Exposes the held hub's retryLoop as a no-argument function value.
 */
package glass.relay.app

import glass.relay.app.conversation.ConversationHub

/** Bound call to [ConversationHub.retryLoop]. */
internal class RetryLoop129(private val hub: ConversationHub) : () -> Unit {
    override fun invoke() = hub.retryLoop()
}
