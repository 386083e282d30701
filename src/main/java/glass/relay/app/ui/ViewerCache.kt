package glass.relay.app.ui

import glass.relay.app.RelayApplication
import glass.relay.bridge.day.BoxMediaEntry
import glass.relay.bridge.day.PhotoRoll
import glass.relay.bridge.diagnostics.TracedHttp
import glass.relay.bridge.door.BoxResult
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

// The roll's items, loaded ahead of time: phone files are read
// directly, box items are downloaded into the app cache first.

internal class ViewerCache(
    private val app: RelayApplication?,
    private val files: Map<String, File>,
    private val scope: CoroutineScope,
    private val maxPixel: Int
) {
    private val jobs = HashMap<String, Deferred<Loaded>>()

    /**
     * Repeated calls for one id return the same Deferred, whether it is running, done or failed,
     * until keep drops it.
     */
    fun load(item: PhotoRoll.Item): Deferred<Loaded> = jobs[item.id] ?: run {
        val job = scope.async(Dispatchers.IO) { fetch(item) }
        jobs[item.id] = job
        job
    }

    fun warm(item: PhotoRoll.Item) {
        load(item)
    }

    // The loaded result if it has already completed, without waiting.
    fun ready(item: PhotoRoll.Item): Loaded? {
        val job = jobs[item.id] ?: return null
        // A cancelled job also counts as completed, so it is ruled out here before getCompleted is
        // called.
        val landed = if (job.isCompleted && !job.isCancelled) job else null
        return landed?.getCompleted()
    }

    // Cancels and forgets every load whose id is not in ids.
    fun keep(ids: Set<String>) {
        // The keys are copied first, so the map is not changed while it is being walked.
        jobs.keys.toSet().minus(ids).forEach { id ->
            jobs.remove(id)?.cancel()
        }
    }

    // The local file for an item, if there is a non-empty one.
    fun shareable(item: PhotoRoll.Item): File? = if (item.onPhone) {
        files[item.name]
    } else {
        // A zero-length box file counts as no file.
        boxFile(item)?.takeIf { it.length() > 0 }
    }

    private fun boxFile(item: PhotoRoll.Item): File? {
        val dir = app?.cacheDir ?: return null
        val folder = File(dir, "viewer").apply { mkdirs() }
        // Only the last path segment, so the name cannot point outside the folder.
        val name = File(item.name).name
        return File(folder, name)
    }

    private fun fetch(item: PhotoRoll.Item): Loaded {
        val hit = if (item.onPhone) {
            files[item.name]
        } else {
            download(item)
        }
        if (hit == null) return Loaded.NotSent
        if (item.isVideo) return Loaded.Video(hit)
        // Videos are handed over as files; only photos are decoded.
        val bitmap = preview(hit, maxPixel) ?: return Loaded.Unreadable
        return Loaded.Photo(bitmap)
    }

    // Fetches a box item over the loopback door when there is one,
    // otherwise through the door itself.
    private fun download(item: PhotoRoll.Item): File? {
        val app = app ?: return null
        val target = boxFile(item) ?: return null
        // A non-empty file already in the folder is reused without downloading again.
        if (target.length() > 0) return target
        val event = BoxMediaEntry.bytesPath(item.id.removePrefix("box:"))
        // Written to a partial file first and renamed only once whole.
        val partial = File(target.parentFile, target.name + ".part")
        try {
            val door = app.boxDoor()
            val url = door?.loopback()?.url(event)
            if (url != null) {
                // The traced path leaves out any query string.
                val traced = TracedHttp.open(
                    url,
                    boxPath = event.substringBefore('?')
                )
                val connection = traced.connection
                connection.connectTimeout = 15_000
                connection.readTimeout = 30_000
                try {
                    val status = connection.responseCode
                    traced.answered(status)
                    // A non-2xx status gives null, and the finally below removes the partial file.
                    if (status !in 200..299) return null
                    connection.inputStream.use { input ->
                        FileOutputStream(partial).use { output -> input.copyTo(output) }
                    }
                } catch (e: Exception) {
                    traced.failed(e)
                    // Rethrown so the outer catch turns it into null.
                    throw e
                } finally {
                    connection.disconnect()
                }
            } else {
                val fetchDoor = app.boxDoor() ?: return null
                // A cap of 64 MiB, which is 64 × 1024 × 1024 bytes.
                val result = fetchDoor.fetch(event, timeoutMs = 30_000L, maxBytes = 67_108_864)
                // Only a Failed result reports the door; an answer that is not ok just gives null.
                if (result is BoxResult.Failed) app.doorFailed(fetchDoor)
                val body = (result as? BoxResult.Answered)?.response?.takeIf { it.ok }?.body
                if (body == null || body.isEmpty()) return null
                partial.writeBytes(body)
            }
            // After a successful rename the partial path is gone, so the delete below only removes
            // leftovers.
            return if (partial.length() > 0 && partial.renameTo(target)) target else null
        } catch (_: Exception) {
            return null
        } finally {
            partial.delete()
        }
    }
}
