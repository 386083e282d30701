/*
 * Maps each TelemetryDisk operation onto java.io calls on the local file system. Ranged reads are
 * clamped to the file's end, and replace writes a synced temporary file and renames it over the
 * target. Replace and append create parent directories first. Exists, size and list report a
 * missing file as false, null or empty.
 */
package glass.relay.bridge.diagnostics

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile

// The platform's file system behind the telemetry seam.
class FileTelemetryDisk : TelemetryDisk {
    override fun exists(file: File): Boolean = file.exists()

    override fun read(file: File): ByteArray = file.readBytes()

    @Throws(IOException::class)
    override fun read(
        file: File,
        from: Long,
        count: Int,
    ): ByteArray =
        RandomAccessFile(file, "r").use { f ->
            val size = f.length()
            // A start at or past the end yields an empty array rather than an error; from 10 on a
            // 10-byte file returns zero bytes.
            if (from >= size) {
                ByteArray(0)
            } else {
                f.seek(from)
                // Clamped to what remains, so readFully never runs past the end: count 100, size
                // 40, from 30 reads 10 bytes.
                val buf = ByteArray(minOf(count.toLong(), size - from).toInt())
                f.readFully(buf)
                buf
            }
        }

    override fun size(file: File): Long? = if (file.exists()) file.length() else null

    @Throws(IOException::class)
    override fun replace(
        file: File,
        data: ByteArray,
    ) {
        // Written to a sibling ".tmp" file and synced, then renamed over the
        // target.
        file.parentFile?.mkdirs()
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.outputStream().use {
            it.write(data)
            // Syncing before the rename means the renamed file's bytes have been flushed to
            // storage.
            it.fd.sync()
        }
        // When the rename fails, the temp file is removed and the caller gets an IOException.
        if (!tmp.renameTo(file)) {
            tmp.delete()
            throw IOException("rename refused")
        }
    }

    @Throws(IOException::class)
    override fun append(
        file: File,
        data: ByteArray,
    ) {
        file.parentFile?.mkdirs()
        FileOutputStream(file, true).use { it.write(data) }
    }

    override fun remove(file: File) {
        file.deleteRecursively()
    }

    /**
     * A null listing, for a missing path or a non-directory, becomes an empty list.
     */
    override fun list(directory: File): List<String> = directory.list()?.toList() ?: emptyList()

    @Throws(IOException::class)
    override fun makeDirectory(directory: File) {
        // The last isDirectory check accepts a directory that appeared between the first check and
        // mkdirs.
        if (!directory.isDirectory && !directory.mkdirs() && !directory.isDirectory) throw IOException("mkdir refused")
    }
}
