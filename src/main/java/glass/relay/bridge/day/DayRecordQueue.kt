package glass.relay.bridge.day

import java.io.File

/**
 * The day's kept recordings, parked until they can be sent. Records move here
 * from the archive as they close.
 */
class DayRecordQueue(private val directory: File) {

    init { directory.mkdirs() }

    /**
     * error is null only when every pending file was sent.
     */
    data class Flush(val sent: Int, val remaining: Int, val error: String?)

    fun take(record: ArchiveRecord): Boolean {
        directory.mkdirs()
        val target = File(directory, record.name)
        /**
         * renameTo fails across filesystems, so the fallback copies the file and then deletes the
         * source.
         */
        if (record.file.renameTo(target)) return true
        return runCatching {
            // A queued file with the same name is replaced.
            record.file.copyTo(target, overwrite = true)
            record.file.delete()
            true
        }.getOrDefault(false)
    }

    /** Sorted by name, so a backlog drains oldest first. */
    fun pending(): List<File> =
        (directory.listFiles() ?: emptyArray())
            .filter { it.isFile && ArchiveRoute.ofName(it.name) != null }
            .sortedBy { it.name }

    fun pendingBytes(): Long = pending().sumOf { it.length() }

    /** Sends each file, deleting a file the instant its send returns, and stops at the first failure. */
    fun flush(send: (File) -> Unit): Flush {
        val list = pending()
        var sent = 0
        for (file in list) {
            try {
                send(file)
            } catch (e: Exception) {
                // remaining includes the file that failed. That file and all after it stay on disk
                // for the next flush.
                return Flush(sent, list.size - sent, e.message ?: e.javaClass.simpleName)
            }
            // The delete runs only after send returns, so a crash in between sends that file
            // again.
            file.delete()
            sent++
        }
        return Flush(sent, 0, null)
    }
}
