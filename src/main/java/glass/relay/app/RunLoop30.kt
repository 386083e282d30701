package glass.relay.app

import glass.relay.app.conversation.ConversationHub
import glass.relay.bridge.goals.LoopCommand
import glass.relay.bridge.goals.LoopResult

/** Failures of the loop come back through the given callback. */
private class RunLoop30(private val hub: ConversationHub) :
    (LoopCommand, (LoopResult.Failure) -> Unit) -> Unit {
    /**
     * This wrapper never calls onFailure itself. It only hands it to the hub.
     */
    override fun invoke(command: LoopCommand, onFailure: (LoopResult.Failure) -> Unit) =
        hub.runLoop(command, onFailure)
}
