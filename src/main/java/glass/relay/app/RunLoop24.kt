/*
 * Binds the hub's runLoop as a function value; the command and failure callback reach the hub
 * exactly as given.
 */
package glass.relay.app

import glass.relay.app.conversation.ConversationHub
import glass.relay.bridge.goals.LoopCommand
import glass.relay.bridge.goals.LoopResult

/** Bound call to [ConversationHub.runLoop]. */
internal class RunLoop24(private val hub: ConversationHub) : (LoopCommand, (LoopResult.Failure) -> Unit) -> Unit {
    override fun invoke(command: LoopCommand, onFailure: (LoopResult.Failure) -> Unit) = hub.runLoop(command, onFailure)
}
