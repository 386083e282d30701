package glass.relay.app.conversation

import glass.relay.bridge.goals.GrowthCommand
import glass.relay.bridge.goals.GrowthResult

/**
 * Runs a growth command through [ConversationHub.runGrowth], handing the result to the callback.
 */
internal class RunGrowthAction(private val hub: ConversationHub) :
    (GrowthCommand, (GrowthResult) -> Unit) -> Unit {
    /**
     * Returns once runGrowth returns; the result arrives only when the hub calls the callback.
     */
    override fun invoke(command: GrowthCommand, callback: (GrowthResult) -> Unit) =
        hub.runGrowth(command, callback)
}
