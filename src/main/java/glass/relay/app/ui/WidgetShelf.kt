package glass.relay.app.ui

import glass.relay.app.RelayApplication
import glass.relay.bridge.CapturePreferences
import glass.relay.bridge.conversation.WidgetVersion
import java.io.File

/**
 * Last-good widget documents, one file per key, in a cache directory per box.
 */
object WidgetShelf {
    private fun dir(app: RelayApplication): File {
        val prefs = CapturePreferences(app)
        // Falls back from box id to address to "none", so the directory name is never empty.
        val box = prefs.boxId.ifEmpty { prefs.boxAddress.toString() }.ifEmpty { "none" }
        // Only ASCII letters and digits survive, capped at 80 characters: "box:1" becomes "box_1".
        val safe = box.map { ch ->
            if (ch.isLetterOrDigit() && ch.code < 128) ch else '_'
        }.joinToString("").take(80)
        return File(File(app.cacheDir, "relay-widgets"), safe)
    }

    /** The cached version for `key`, or null when absent or unreadable. */
    fun read(app: RelayApplication, key: String): WidgetVersion? = runCatching {
        File(dir(app), "$key.json").takeIf(File::isFile)
            ?.readBytes()?.let { WidgetVersion.decode(it) }
    }.getOrNull()

    /** Keep `version` as the last good one for its key, via a temp file and rename. */
    fun keep(app: RelayApplication, version: WidgetVersion) {
        runCatching {
            val shelf = dir(app).apply { mkdirs() }
            // Written beside the target and then renamed, so read never sees a half-written file.
            // Any failure is swallowed.
            val tmp = File(shelf, "${version.key}.json.tmp")
            tmp.writeBytes(version.encoded())
            tmp.renameTo(File(shelf, "${version.key}.json"))
        }
    }
}
