/*
 * Exposes the hub's growth request as a no-argument function value.
 */
package glass.relay.app.conversation

/**
 * Calls [ConversationHub.askForGrowth].
 */
internal class AskForGrowthAction(private val hub: ConversationHub) : () -> Unit {
    override fun invoke() = hub.askForGrowth()
}
