/*
 * Fetches a footage item's detail as JSON from the box door with a 15-second timeout. A missing
 * app or door, or a payload that does not decode, yields the item with no shots.
 */
package glass.relay.app.ui

import glass.relay.app.RelayApplication
import glass.relay.bridge.day.Footage
import glass.relay.bridge.door.BoxResult

import kotlinx.coroutines.CoroutineScope

internal class FootageDetailLoader(
	private val app: RelayApplication?,
	private val item: Footage.Item,
) : suspend (CoroutineScope) -> Footage.Detail {
	override suspend fun invoke(scope: CoroutineScope): Footage.Detail {
                val door = app?.boxDoor() ?: return Footage.Detail(item = item, shots = emptyList())
                val (j, r) = door.json(path = Footage.detailPath(id = item.id), timeoutMs = 15_000)
                // Failures are reported, yet decoding still runs on whatever came back.
                if (r is BoxResult.Failed) app?.doorFailed(door)
                return Footage.decodeDetail(payload = j) ?: Footage.Detail(item = item, shots = emptyList())
            }
}
