/*
 * Loads the footage listing from the box door, asking for at most 200 entries with a 15-second
 * timeout, and maps the outcome to a Listing state.
 */
package glass.relay.app.ui

import glass.relay.app.RelayApplication
import glass.relay.bridge.day.Footage
import glass.relay.bridge.door.BoxResult

import kotlinx.coroutines.CoroutineScope

internal class FootageListingLoader(
	private val app: RelayApplication?,
) : suspend (CoroutineScope) -> Listing {
	override suspend fun invoke(scope: CoroutineScope): Listing {
                val door = app?.boxDoor() ?: return Listing.Offline
                val (oj, r) = door.json(path = "/v1/footage?limit=200", timeoutMs = 15_000)
                if (r is BoxResult.Failed) app?.doorFailed(door)
                // Offline means there is no door. Refused covers any payload that fails to decode,
                // including one from a failed request.
                return Footage.decodeList(payload = oj)?.let { Listing.Items(items = it) } ?: Listing.Refused
            }
}
