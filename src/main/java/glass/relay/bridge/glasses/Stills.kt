package glass.relay.bridge.glasses

import java.io.File

/**
 * The photos the glasses took, kept on the phone.
 *
 * Each photo is written the moment it arrives, so `camera.read` can find it
 * again without another trip to the glasses.
 *
 * One flat folder. The file name is the caller's own capture_id, so
 * `camera.read("capture-1")` is the whole lookup: no index, no database.
 */
class Stills(
    private val folder: File,
    private val now: () -> Long = System::currentTimeMillis,
) {

    /**
     * Write the photo the glasses just sent, and return its file — or null when
     * the capture_id cannot be turned into a file name, the photo is empty, or
     * the write fails.
     */
    fun keep(data: ByteArray, mime: String, capture: String): File? {
        // The capture_id itself becomes the file name, so a rejected id means nothing is written.
        val name = key(capture) ?: return null
        if (data.isEmpty()) return null
        return try {
            folder.mkdirs()
            val file = File(folder, name + extension(mime))
            // Write to a dot-file and rename, so a reader of the folder never
            // sees half a photo under the real name.
            val part = File(folder, ".$name.part")
            part.writeBytes(data)
            if (!part.renameTo(file)) {
                // The rename failed: write the photo directly and drop the
                // partial file.
                file.writeBytes(data)
                part.delete()
            }
            // trim() ages and ranks photos by lastModified, so the fresh file is stamped with the
            // injected clock.
            file.setLastModified(now())
            trim()
            file
        } catch (e: Exception) {
            null
        }
    }

    /** The photo a capture_id names, whatever its extension turned out to be. */
    fun file(capture: String): File? {
        val name = key(capture) ?: return null
        // Requiring the dot stops "capture-1" from matching "capture-10.jpg". Keys never start
        // with '.', so the ".name.part" dot-file never matches.
        return folder.listFiles()?.firstOrNull { it.name == name || it.name.startsWith("$name.") }
    }

    /** The photo a capture_id names, or null when nothing by that name is here. */
    fun data(capture: String): ByteArray? {
        val file = file(capture) ?: return null
        return runCatching { file.readBytes() }.getOrNull()
    }

    /**
     * Keeps only the newest [KEEP_LAST] photos, and of those only the ones
     * modified within [KEEP_FOR_MS]. Dot-files (partial writes) are left alone.
     * Runs on every keep.
     */
    fun trim() {
        val photos = folder.listFiles()
            ?.filter { !it.name.startsWith(".") }
            ?.sortedByDescending { it.lastModified() }
            ?: return
        // KEEP_FOR_MS is 604,800,000 ms. At now = 1,000,000,000 the cutoff is 395,200,000. A 13th
        // photo goes even if fresh, and an eight-day-old photo goes even if among the newest 12.
        val tooOld = now() - KEEP_FOR_MS
        photos.forEachIndexed { index, file ->
            if (index >= KEEP_LAST || file.lastModified() < tooOld) file.delete()
        }
    }

    companion object {
        // A week.
        const val KEEP_FOR_MS = 7 * 24 * 60 * 60 * 1000L

        // The newest this many are kept, however long each has waited.
        const val KEEP_LAST = 12

        /**
         * The file key IS the capture_id, so it must be a plain file name and
         * nothing else: anything like `../` would reach out of the folder. So:
         * ASCII letters, digits, '-' and '_', at most 120 characters. Null means
         * the capture is not kept.
         */
        fun key(capture: String): String? {
            if (capture.isEmpty() || capture.length > 120) return null
            val safe = capture.all { it < '\u0080' && (it.isLetterOrDigit() || it == '-' || it == '_') }
            return capture.takeIf { safe }
        }

        /** What to name the file, from the MIME type the glasses report. */
        fun extension(mime: String): String =
            if (mime.contains("png")) ".png" else ".jpg"
    }
}
