/*
 * Copies each emitted flag into the state as whether context awareness is enabled, then publishes
 * it.
 */
package glass.relay.bridge

import kotlinx.coroutines.flow.FlowCollector

internal class FlagCollector(private val service: RelayCaptureService) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        service._state.value = service._state.value.copy(contextAwarenessEnabled = value)
        service.publish()
    }
}
