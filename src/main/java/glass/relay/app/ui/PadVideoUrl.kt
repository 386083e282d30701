package glass.relay.app.ui

import glass.relay.app.RelayApplication

/**
 * The loopback URL for a captured clip. Returns null when there is no
 * paired Box or the Box offers no loopback door.
 */
suspend fun padVideoUrl(app: RelayApplication, fileName: String): String? {
  val door = app.boxDoor() ?: return null
  // No loopback door gives null, just like no Box.
  val loopback = door.loopback() ?: return null
  return loopback.url(fileName)
}
