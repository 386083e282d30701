package glass.relay.app.ui

import glass.relay.app.RelayApplication
import glass.relay.bridge.day.BoxMediaEntry
import glass.relay.bridge.door.BoxResult

/** Lists the box's media from `/v1/media`. `null` when no box door is available; a failed request is reported to [RelayApplication.doorFailed]. */
internal suspend fun listBoxMedia(app: RelayApplication): List<BoxMediaEntry>? {
    val door = app.boxDoor() ?: return null
    val listed = door.json("/v1/media?limit=500", 15_000L)
    // A failure is reported, but listed.first is still decoded.
    if (listed.second is BoxResult.Failed) app.doorFailed(door)
    return BoxMediaEntry.decode(listed.first)
}
