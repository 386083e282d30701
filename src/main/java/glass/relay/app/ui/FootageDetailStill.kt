/*
 * Loads the still image for a footage item by fetching its file path through BoxPictures,
 * returning null when the fetch yields nothing.
 */
package glass.relay.app.ui

import android.graphics.Bitmap

import glass.relay.app.RelayApplication
import glass.relay.bridge.day.Footage

import kotlinx.coroutines.CoroutineScope

internal class FootageDetailStill(
	private val app: RelayApplication,
	private val item: Footage.Item,
) : suspend (CoroutineScope) -> Bitmap? {
	override suspend fun invoke(scope: CoroutineScope): Bitmap? = BoxPictures.fetch(app = app, path = item.file)?.bitmap 
}
