/*
 * Wraps a ConversationHub as a no-argument function value that calls hub.askFinance.
 */
package glass.relay.app

import glass.relay.app.conversation.ConversationHub

class AskFinanceRef(private val hub: ConversationHub) : () -> Unit {
    override fun invoke() = hub.askFinance()
}
