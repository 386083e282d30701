package glass.relay.bridge

import kotlinx.coroutines.flow.FlowCollector

internal class CaptureSnapshotCollector(private val service: RelayCaptureService) : FlowCollector<CaptureSnapshot> {
    override suspend fun emit(value: CaptureSnapshot) {
        val controller = service.recording
        controller.setWorn(value.worn)
        // Compared before the state is overwritten below, so the router hears only changes in
        // wear, and nothing when it is null.
        if (value.worn != service._state.value.worn) service.router?.sendWear(value.worn)
        // Carry both the worn flag and the glasses' battery level from the snapshot into the state.
        service._state.value = service._state.value.copy(
            worn = value.worn,
            batteryPercent = value.batteryPercent,
        )
        service.publish()
    }
}
