package glass.relay.bridge.goals

import java.io.File

import org.json.JSONObject

/**
 * Single-file store for the latest scores snapshot.
 *
 * Writes go to a temporary file that is then renamed over the stored one.
 */
class ScoresSnapshotStore(private val directory: File?) {
    /**
     * With a null directory, read returns null and write returns false.
     */
    private val file: File? get() = directory?.let { File(it, FILE_NAME) }

    fun read(): ScoresSnapshot? = try {
        val f = file?.takeIf { it.exists() } ?: return null
        ScoresSnapshot.decode(JSONObject(f.readText()))
    } catch (e: Exception) {
        null  // corrupt/missing/IO → absence, never a throw
    }

    /** Overwrite or delete. Returns whether the stored state actually changed. */
    fun write(snapshot: ScoresSnapshot?): Boolean {
        val f = file ?: return false
        // Data-class equality against what is on disk, so an identical push, or a clear when no
        // file exists, reports no change.
        if (read() == snapshot) return false
        if (snapshot == null) return f.delete()
        return try {
            // The temp file sits beside the target so renameTo stays within one directory; its
            // Boolean result is what write returns.
            val temp = File(f.parentFile, "$FILE_NAME.tmp")
            temp.writeText(snapshot.encode().toString())
            temp.renameTo(f)
        } catch (e: Exception) {
            false
        }
    }

    fun apply(loopState: Any?): Boolean = when (val u = ScoresSnapshot.update(loopState)) {
        ScoresSnapshot.Update.Keep -> false                                  // malformed: never clears
        ScoresSnapshot.Update.Clear -> write(null)                           // deliberate clear
        is ScoresSnapshot.Update.Set -> write(u.snapshot)
    }

    companion object { const val FILE_NAME = "scores-snapshot.json" }
}
