package glass.relay.app.ui

import glass.relay.app.RelayApplication
import glass.relay.bridge.door.BoxResult
import java.io.File

/**
 * Fetch the PDF bytes from the paired Box and put them in a cache file.
 *
 * No Box, a failed fetch, a not-ok answer or an empty body all come
 * back null.
 */
suspend fun padDocumentFile(app: RelayApplication, fileName: String): File? {
  val door = app.boxDoor() ?: return null
  val out = door.fetch(fileName, timeoutMs = 30_000L)
  if (out is BoxResult.Failed) {
    // The door is reported as failed before the null return below.
    app.doorFailed(door)
  }
  val bytes = (out as? BoxResult.Answered)?.response?.takeIf { it.ok }?.body?.takeIf { it.isNotEmpty() } ?: return null
  // Stored in the app's own cache, named after the file's hash.
  val dir = File(app.cacheDir, "pictures").apply { mkdirs() }
  // The unsigned hash keeps a minus sign out of the name, and the same fileName always maps to one
  // file, so a refetch overwrites it.
  val file = File(dir, "pad-${fileName.hashCode().toUInt()}.pdf")
  file.writeBytes(bytes)
  return file
}
