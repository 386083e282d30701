package glass.relay.app.fitness

import glass.relay.bridge.fitness.FitnessCommand
import glass.relay.bridge.fitness.FitnessResult
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/** Runs one fitness [command] through [run] and suspends for the result it
 *  delivers. The `isActive` guard keeps a late or second delivery from
 *  resuming a coroutine that has already finished or been cancelled. */
suspend fun runFitnessAwait(
    run: (FitnessCommand, (FitnessResult) -> Unit) -> Unit,
    command: FitnessCommand,
): FitnessResult = suspendCancellableCoroutine { cont ->
    run(command) { result -> if (cont.isActive) cont.resume(result) }
}
