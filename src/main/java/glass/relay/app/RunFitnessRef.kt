/*
 * Wraps hub.runFitness as a function value taking a FitnessCommand and a result callback.
 */
package glass.relay.app

import glass.relay.app.conversation.ConversationHub
import glass.relay.bridge.fitness.FitnessCommand
import glass.relay.bridge.fitness.FitnessResult

class RunFitnessRef(private val hub: ConversationHub) :
    (FitnessCommand, (FitnessResult) -> Unit) -> Unit {
    /**
     * onResult is passed along; this class never calls it.
     */
    override fun invoke(command: FitnessCommand, onResult: (FitnessResult) -> Unit) =
        hub.runFitness(command, onResult)
}
