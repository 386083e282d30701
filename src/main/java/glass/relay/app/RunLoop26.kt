/*
 * Forwards a loop command and its failure callback to runLoop, and this wrapper never calls
 * onFailure itself.
 */
package glass.relay.app

import glass.relay.app.conversation.ConversationHub
import glass.relay.bridge.goals.LoopCommand
import glass.relay.bridge.goals.LoopResult

private class RunLoop26(private val hub: ConversationHub) :
    (LoopCommand, (LoopResult.Failure) -> Unit) -> Unit {
    override fun invoke(command: LoopCommand, onFailure: (LoopResult.Failure) -> Unit) =
        hub.runLoop(command, onFailure)
}
