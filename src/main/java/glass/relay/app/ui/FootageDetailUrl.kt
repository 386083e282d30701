/*
 * Turns a footage item's remote file into a URL through the box door's loopback, giving null if
 * the app, door or loopback is missing.
 */
package glass.relay.app.ui

import glass.relay.app.RelayApplication
import glass.relay.bridge.day.Footage

import kotlinx.coroutines.CoroutineScope

internal class FootageDetailUrl(
	private val app: RelayApplication?,
	private val item: Footage.Item,
) : suspend (CoroutineScope) -> String? {
	override suspend fun invoke(scope: CoroutineScope): String? = app?.boxDoor()?.loopback()?.url(remote = item.file) 
}
