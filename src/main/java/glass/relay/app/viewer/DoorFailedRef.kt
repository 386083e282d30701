package glass.relay.app.viewer

import glass.relay.app.RelayApplication
import glass.relay.bridge.door.BoxDoor

/**
 * A `(BoxDoor) -> Unit` that reports a failed door to [RelayApplication.doorFailed].
 */
class DoorFailedRef(private val app: RelayApplication) : (BoxDoor) -> Unit {
    /**
     * As a function type, this can be passed wherever a door-failure callback is expected.
     */
    override fun invoke(door: BoxDoor) {
        app.doorFailed(door)
    }
}
