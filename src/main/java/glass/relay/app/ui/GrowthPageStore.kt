package glass.relay.app.ui

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File

/** Local cache of page JPEGs, keeping the last [KEEP]. */
object GrowthPageStore {

    /** Number of page images kept. */
    private const val KEEP = 80

    /** Pages folder. */
    private fun folder(context: Context): File = File(context.filesDir, "growth-pages")

    /** File for [id], or null if the id is not a safe attachment id. */
    private fun file(context: Context, id: String): File? =
        if (id.startsWith("att_") && id.all { it.isLetterOrDigit() || it == '_' }) {
            // Only ids that start with att_ and hold just letters, digits or underscores get a
            // file. Such an id cannot contain a path separator or a dot.
            File(folder(context), "$id.jpg")
        } else {
            null
        }

    /** Saves JPEG bytes for [id] and deletes the oldest files beyond [KEEP]; errors are ignored. */
    fun save(context: Context, bytes: ByteArray, id: String) {
        val target = file(context, id) ?: return
        kotlin.runCatching {
            folder(context).mkdirs()
            target.writeBytes(bytes)
            // listFiles gives null if the folder cannot be read, and then nothing is pruned.
            val files = folder(context).listFiles() ?: emptyArray()
            // Oldest first: with 83 files, the 3 least recently modified are deleted. The file
            // just written is normally the newest.
            files.sortedBy { it.lastModified() }
                .take((files.size - KEEP).coerceAtLeast(0))
                .forEach { it.delete() }
        }
    }

    /** Reads an ImageBitmap for [id], or null if it is absent or corrupt. */
    fun image(context: Context, id: String): ImageBitmap? {
        val target = file(context, id) ?: return null
        if (!target.exists()) return null
        // decodeFile gives null for unreadable data.
        return BitmapFactory.decodeFile(target.path)?.asImageBitmap()
    }

}
