package glass.relay.bridge

import kotlinx.coroutines.flow.FlowCollector

// Collectors the service attaches to its flows in onCreate; each copies one value into the state and publishes it.

internal class ConnectionStateCollector(private val service: RelayCaptureService) : FlowCollector<ConnectionState> {
    override suspend fun emit(value: ConnectionState) {
        // Only the connection field changes; every other field keeps its current value.
        service._state.value = service._state.value.copy(connection = value)
        // Publish after the write so listeners see the new state.
        service.publish()
    }
}
