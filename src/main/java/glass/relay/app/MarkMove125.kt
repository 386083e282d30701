/*
 * Passes a LoopTodayMove straight to the hub's markMove, so UI code can hold the call as a
 * one-argument function.
 */
package glass.relay.app

import glass.relay.app.conversation.ConversationHub
import glass.relay.bridge.goals.LoopTodayMove

/** Bound call to [ConversationHub.markMove]. */
internal class MarkMove125(private val hub: ConversationHub) : (LoopTodayMove) -> Unit {
    override fun invoke(move: LoopTodayMove) = hub.markMove(move)
}
