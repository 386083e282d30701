/*
 * Copies the listening flag from each status the wake host emits into the service state,
 * publishing after each copy.
 */
package glass.relay.bridge

import glass.relay.bridge.wake.WakeHost
import glass.relay.bridge.wake.WakeStatus

import kotlinx.coroutines.flow.FlowCollector

internal class WakeStatusRunner(private val host: WakeHost, private val service: RelayCaptureService) {
    /**
     * Suspends inside collect until the flow completes or the calling coroutine is cancelled.
     */
    suspend fun run() {
        host.wakeStatus.collect(object : FlowCollector<WakeStatus> {
            override suspend fun emit(value: WakeStatus) {
                // Mirror the wake listener's status into the service state.
                service._state.value = service._state.value.copy(wakeListening = value.listening)
                service.publish()
            }
        })
    }
}
