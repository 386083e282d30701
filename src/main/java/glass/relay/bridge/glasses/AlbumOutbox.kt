package glass.relay.bridge.glasses

import java.io.File
import java.io.IOException

/**
 * An outbox of names, kept one per line in a single file. An absent or
 * unreadable file reads as "nothing pending", and lines that don't look like
 * a name are skipped.
 *
 * Reads and rewrites are serialized by the instance lock. The rewrite goes
 * through a temp file that is then renamed over the real one.
 */
class AlbumOutbox(private val file: File) {

    /** The names still pending, in the order they were added. */
    @Synchronized
    fun names(): List<String> = read()

    /** Add `name` — idempotent. */
    @Synchronized
    fun add(name: String) {
        // A name that read() would filter out is never stored, since it could then never be listed
        // or removed.
        if (!fits(name)) return
        val current = read()
        if (name in current) return
        write(current + name)
    }

    /** Clear `name`. Idempotent. */
    @Synchronized
    fun remove(name: String) {
        val current = read()
        if (name !in current) return
        write(current - name)
    }

    private fun read(): List<String> = try {
        // distinct() collapses repeated lines, so a name listed twice reads once and the next
        // write keeps a single copy.
        if (file.isFile) file.readLines().filter(::fits).distinct() else emptyList()
    } catch (_: IOException) {
        emptyList()
    }

    private fun write(names: List<String>) {
        try {
            file.parentFile?.mkdirs()
            // The staged file sits in the same directory, so the rename stays on one file system.
            val staged = File(file.parentFile, ".${file.name}.part")
            staged.writeText(names.joinToString("") { "$it\n" })
            // When the rename fails, write the file in place instead.
            if (!staged.renameTo(file)) {
                file.writeText(names.joinToString("") { "$it\n" })
                // Drop the staged copy once the in-place write has succeeded.
                staged.delete()
            }
        } catch (_: IOException) {
            // A failed write leaves the outbox as it was.
        }
    }

    private companion object {
        // A name is non-blank, a single line, no path and not "." or "..".
        fun fits(name: String): Boolean = name.isNotBlank() &&
            '/' !in name && '\n' !in name && '\r' !in name && name != "." && name != ".."
    }
}
