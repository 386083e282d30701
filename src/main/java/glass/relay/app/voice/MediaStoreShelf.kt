/*
 * Stores answer clips where music players can find them, and lists or deletes them by display
 * name. On Android 10 and up, put inserts a pending audio row under Music/Relay/, writes the bytes
 * into it, then clears the pending flag. Below that, every call is handed to a FolderShelf in the
 * app's external music folder, or in its internal files when there is no external folder. Put,
 * names and remove all go through the same PATH, so they agree on which rows are this shelf's.
 */
package glass.relay.app.voice

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import glass.relay.app.telemetry.Diag
import glass.relay.bridge.voice.AnswerShelf
import glass.relay.bridge.voice.FolderShelf
import java.io.File

/**
 * The keeper into public Music. Android 10 and up writes through MediaStore
 * with a pending entry, so a half-written clip never shows up; older systems
 * keep the answers in the app's own music folder instead.
 */
class MediaStoreShelf(private val context: Context) : AnswerShelf {
    /**
     * Built once, at construction, and only below API 29. Whether it exists is what sends each
     * call to the folder or to MediaStore.
     */
    private val fallback: FolderShelf? = if (Build.VERSION.SDK_INT < 29) {
        val base = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC)
            ?: context.filesDir
        FolderShelf(File(base, FOLDER))
    } else null

    override fun put(name: String, ext: String, bytes: ByteArray, mime: String): Boolean {
        fallback?.let { return it.put(name, ext, bytes, mime) }
        // only audio goes to Music; anything else counts as kept
        if (!mime.startsWith("audio/")) return true
        if (Build.VERSION.SDK_INT < 29) return false
        val resolver = context.contentResolver
        val asked = ContentValues().apply {
            // The stored display name carries the extension. For example, put("a1", "m4a", …)
            // lists as "a1.m4a" in names().
            put(MediaStore.MediaColumns.DISPLAY_NAME, "$name.$ext")
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            put(MediaStore.MediaColumns.RELATIVE_PATH, PATH)
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        // a failed insert, thrown or null, keeps nothing
        val taken = try {
            // The row is created in the primary external volume's audio collection, and the
            // returned content Uri is the handle for the write, update and delete below.
            resolver.insert(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), asked)
        } catch (_: Exception) {
            null
        } ?: return false
        val writing = try {
            val stream = resolver.openOutputStream(taken) ?: error("no stream")
            stream.use { it.write(bytes) }
            // the clip is listed only once it is fully written
            val open = ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
            resolver.update(taken, open, null, null)
            true
        } catch (e: Exception) {
            Diag.w(TAG, "could not keep an answer: ${e.message}")
            false
        }
        // Deleting the pending row after a failed write leaves no empty or partial entry behind.
        if (!writing) {
            resolver.delete(taken, null, null)
            return false
        }
        return true
    }

    override fun names(): List<String> {
        fallback?.let { return it.names() }
        if (Build.VERSION.SDK_INT < 29) return emptyList()
        val resolver = context.contentResolver
        return try {
            resolver.query(
                MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
                arrayOf(MediaStore.MediaColumns.DISPLAY_NAME),
                "${MediaStore.MediaColumns.RELATIVE_PATH} = ?",
                arrayOf(PATH),
                null,
            )?.use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.getString(0)) } }.orEmpty()
        } catch (e: Exception) {
            Diag.w(TAG, "could not count the kept answers: ${e.message}")
            emptyList()
        }
    }

    override fun remove(name: String) {
        fallback?.let { it.remove(name); return }
        if (Build.VERSION.SDK_INT < 29) return
        val resolver = context.contentResolver
        try {
            // The match is exact on DISPLAY_NAME, so name must include the extension in the same
            // form that names() returns.
            resolver.delete(
                MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
                "${MediaStore.MediaColumns.RELATIVE_PATH} = ? AND " +
                    "${MediaStore.MediaColumns.DISPLAY_NAME} = ?",
                arrayOf(PATH, name),
            )
        } catch (e: Exception) {
            Diag.w(TAG, "could not delete $name: ${e.message}")
        }
    }

    companion object {
        private const val TAG = "RelayAnswers"
        private const val FOLDER = "Relay"
        /**
         * The equality filters in names and remove compare against this exact string, trailing
         * slash included.
         */
        private const val PATH = "Music/$FOLDER/"
    }
}
