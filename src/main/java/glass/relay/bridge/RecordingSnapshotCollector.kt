/*
 * Mirrors recording controller snapshots into the service state, keeping only whether it is
 * recording, and publishes after each one.
 */
package glass.relay.bridge

import glass.relay.bridge.capture.LocalRecordingController

import kotlinx.coroutines.flow.FlowCollector

internal class RecordingSnapshotCollector(private val service: RelayCaptureService) : FlowCollector<LocalRecordingController.Snapshot> {
    override suspend fun emit(value: LocalRecordingController.Snapshot) {
        service._state.value = service._state.value.copy(isRecording = value.recording)
        service.publish()
    }
}
