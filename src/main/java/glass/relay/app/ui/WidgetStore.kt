/*
 * Loads widget versions, keyed by name and rev, into observable maps. It tries the local shelf
 * first and then the Office over a box door. load skips keys that are already held, in progress or
 * failed for good, and keeps each fetched version on the shelf; fetch retries and returns a
 * WidgetVersion or a Failure.
 */
package glass.relay.app.ui

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap

import glass.relay.app.RelayApplication
import glass.relay.app.telemetry.Diag
import glass.relay.bridge.conversation.WidgetPage
import glass.relay.bridge.conversation.WidgetVersion
import glass.relay.bridge.door.BoxDoor
import glass.relay.bridge.door.BoxResult

import java.net.URLEncoder
import java.util.HashSet

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Holds card widgets locally, read from the shelf or pulled from the Office.
 *
 * A widget the Office deleted (404) or that could not be read is remembered,
 * and that version is not asked for again.
 */
object WidgetStore {
    val versions: SnapshotStateMap<String, WidgetVersion> = mutableStateMapOf()
    enum class Failure { Gone, Offline, Failed }
    val failures: SnapshotStateMap<String, Failure> = mutableStateMapOf()
    private val asking = HashSet<String>()

    suspend fun load(app: RelayApplication, name: String, rev: Long) {
        val key = WidgetPage.key(name, rev)
        // A key already held or being asked for returns at once, so a second call during a load
        // does no work.
        if (key in versions || key in asking) return
        // Offline is not a lasting stop, so a later call tries again; Gone and Failed end all
        // further loads of that key.
        if (failures[key] == Failure.Gone || failures[key] == Failure.Failed) return
        asking.add(key)
        try {
            failures.remove(key)
            val cached = withContext(Dispatchers.IO) { WidgetShelf.read(app, key) }
            if (cached != null) {
                versions[key] = cached
                return
            }
            when (val got = withContext(Dispatchers.IO) { fetch(app, name, rev) }) {
                is WidgetVersion -> {
                    versions[key] = got
                    withContext(Dispatchers.IO) { WidgetShelf.keep(app, got) }
                }
                is Failure -> failures[key] = got
                else -> failures[key] = Failure.Failed
            }
        } finally {
            // Runs even on the early return or an exception; otherwise the key would block every
            // later load.
            asking.remove(key)
        }
    }

    /** Pull from the Office, up to three tries with a pause between them.
        Returns the WidgetVersion or a Failure. */
    private suspend fun fetch(app: RelayApplication, name: String, rev: Long): Any {
        // With no door, it waits two seconds once and asks again before returning Offline.
        var door: BoxDoor = app.boxDoor() ?: run {
            delay(2_000L)
            app.boxDoor() ?: return Failure.Offline
        }
        // URLEncoder writes spaces as +, so they are turned into %20. For example, "my card" at
        // rev 3 gives /v1/widgets/my%20card?rev=3.
        val path = "/v1/widgets/" + URLEncoder.encode(name, "UTF-8").replace("+", "%20") + "?rev=$rev"
        repeat(3) { attempt ->
            when (val got = door.fetch(path, timeoutMs = 20_000L, maxBytes = 8_388_608)) {
                is BoxResult.Answered -> {
                    val response = got.response
                    if (response.status == 404) return Failure.Gone
                    val version = if (response.ok) WidgetVersion.decode(response.body) else null
                    // A body that decodes to a different rev counts as a bad read and is tried
                    // again.
                    if (version != null && version.rev == rev) return version
                    Diag.i("RelayWidget", "$name.v$rev did not read whole (attempt ${attempt + 1}, ${response.status})")
                }
                else -> {
                    app.doorFailed(door)
                    Diag.i("RelayWidget", "$name.v$rev could not be read (attempt ${attempt + 1})")
                }
            }
            // It pauses 1 s after the first try and 4 s after the second, with no pause after the
            // third.
            if (attempt < 2) delay(if (attempt == 0) 1_000L else 4_000L)
            // A door is asked for again before each next try, since the last one may have been
            // reported as failed.
            door = app.boxDoor() ?: return Failure.Offline
        }
        return Failure.Failed
    }
}
