/*
 * Keeps files as byte arrays keyed by path and directories as a set of paths, all guarded by the
 * instance lock, so telemetry storage can be exercised without a real disk. Switches let a caller
 * make a path unreadable, make every write throw, or cut the next append short. Counters track
 * writes, replaces, appends and refused writes until resetCounts zeroes them.
 */
package glass.relay.bridge.diagnostics

import java.io.File
import java.io.IOException

/** In-memory [TelemetryDisk]: it can simulate a crash-interrupted append, failing writes and
 *  unreadable storage. */
class MemoryTelemetryDisk : TelemetryDisk {
    private val files = HashMap<String, ByteArray>()
    private val directories = HashSet<String>()
    private val unreadable = HashSet<String>()
    private var failWrites = false
    /**
     * Null means no tear is armed; the next append consumes it, so it fires once.
     */
    private var tearNext: Int? = null

    @Synchronized fun makeUnreadable(file: File) { unreadable += file.path }
    @Synchronized fun makeReadable(file: File) { unreadable -= file.path }
    @Synchronized fun setWritesFail(fail: Boolean) { failWrites = fail }

    /**
     * Volatile so readers outside the lock see current counts; they only change under the lock.
     */
    @Volatile var writes = 0; private set
    @Volatile var refused = 0; private set
    @Volatile var replaces = 0; private set
    @Volatile var appends = 0; private set

    /** Simulate a crash mid-append: only the first [afterBytes] of the next append's payload land, then it throws. */
    @Synchronized fun tearNextAppend(afterBytes: Int) { tearNext = afterBytes }
    @Synchronized fun contents(file: File): ByteArray? = files[file.path]
    @Synchronized fun paths(under: File): List<String> {
        // The trailing slash keeps a sibling such as "logs2/x" from matching "logs".
        val prefix = under.path.trimEnd(*charArrayOf()) + "/"
        return files.keys.filter { it.startsWith(prefix) }.sorted()
    }

    /** Resets the write counters. */
    @Synchronized fun resetCounts() { writes = 0; appends = 0; replaces = 0; refused = 0 }

    @Synchronized
    override fun exists(file: File): Boolean = files.containsKey(file.path) || directories.contains(file.path)

    @Synchronized
    @Throws(Unreadable::class)
    override fun read(file: File): ByteArray {
        if (file.path in unreadable) throw Unreadable()
        // A missing file throws the same Unreadable as a blocked one, and the copy keeps callers
        // from changing stored bytes.
        return files[file.path]?.copyOf() ?: throw Unreadable()
    }

    @Throws(Unreadable::class)
    override fun read(file: File, from: Long, count: Int): ByteArray {
        val all = read(file)
        if (from >= all.size) return ByteArray(0)
        // Example: a 10-byte file read from 8 with count 5 gives bytes 8 and 9; from 10 gives an
        // empty array.
        return all.copyOfRange(from.toInt(), minOf(all.size.toLong(), from + count).toInt())
    }

    @Synchronized
    override fun size(file: File): Long? = files[file.path]?.size?.toLong()

    @Synchronized
    @Throws(Torn::class)
    override fun replace(file: File, data: ByteArray) {
        // A refused write bumps only refused and leaves the file unchanged.
        if (failWrites) { refused++; throw Torn() }
        writes++; replaces++
        files[file.path] = data.copyOf()
    }

    @Synchronized
    @Throws(Torn::class)
    override fun append(file: File, data: ByteArray) {
        if (failWrites) { refused++; throw Torn() }
        writes++; appends++
        val tear = tearNext
        if (tear != null) {
            tearNext = null
            // Example: tear 3 on a 5-byte payload keeps 3 bytes; a tear larger than the payload
            // keeps it all, yet still throws.
            files[file.path] = (files[file.path] ?: ByteArray(0)) + data.copyOf(minOf(tear, data.size))
            throw Torn()
        }
        files[file.path] = (files[file.path] ?: ByteArray(0)) + data
    }

    @Synchronized
    override fun remove(file: File) {
        files.remove(file.path)
        val prefix = file.path + "/"
        // Removal is recursive: every file and directory below the path goes too.
        files.keys.filter { it.startsWith(prefix) }.forEach { files.remove(it) }
        directories.removeAll { it == file.path || it.startsWith(prefix) }
    }

    @Synchronized
    override fun list(directory: File): List<String> {
        val prefix = directory.path.trimEnd(*charArrayOf()) + "/"
        // Deeper paths contribute only their first segment, so the result holds distinct immediate
        // children in no set order.
        val names: Set<String> = (files.keys + directories)
            .filter { it.startsWith(prefix) }
            .map { it.removePrefix(prefix).substringBefore('/') }
            .filter { it.isNotEmpty() }
            .toSet()
        return names.toList()
    }

    @Synchronized
    @Throws(Torn::class)
    override fun makeDirectory(directory: File) {
        if (failWrites) { refused++; throw Torn() }
        // Creating a directory is not counted in writes.
        directories += directory.path
    }

    class Unreadable : IOException("unreadable")
    class Torn : IOException("torn")
}
