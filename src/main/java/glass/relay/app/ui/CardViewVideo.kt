/*
 * Resolves a video path to a URL through the door's loopback, or null.
 */
package glass.relay.app.ui

import glass.relay.app.RelayApplication

private suspend fun loadVideoUrl(app: RelayApplication, path: String): String? {
    val door = app.boxDoor() ?: return null
    return door.loopback()?.url(path)
}
