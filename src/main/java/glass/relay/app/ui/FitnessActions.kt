package glass.relay.app.ui

import glass.relay.bridge.fitness.FitnessCommand
import glass.relay.bridge.fitness.FitnessResult

/** Callbacks the fitness screen uses. */
class FitnessActions(
    val ask: (String) -> Unit,
    val run: (FitnessCommand, onResult: (FitnessResult) -> Unit) -> Unit,
    val upload: suspend (ByteArray, Int, Int, String) -> String,
    val openAccounts: () -> Unit
)
