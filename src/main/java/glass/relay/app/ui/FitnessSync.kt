/*
 * Syncs the session's current day through the health bridge, passing a callback that runs each
 * command through the fitness action runner and awaits it.
 */
package glass.relay.app.ui

import kotlinx.coroutines.CoroutineScope

import glass.relay.app.fitness.HealthConnectBridge
import glass.relay.app.fitness.runFitnessAwait
import glass.relay.bridge.fitness.FitnessSession

private suspend fun CoroutineScope.syncFitnessDay(
    health: HealthConnectBridge,
    state: FitnessSession.State,
    actions: FitnessActions,
) {
    health.sync({ command -> runFitnessAwait(actions.run, command) }, state.day)
}
