/*
 * Abstracts the file operations telemetry storage uses, including a ranged read; directory
 * creation, reads, replace and append declare IOException, while exists, size, remove and list do
 * not, and size is nullable.
 */
package glass.relay.bridge.diagnostics

import java.io.File
import java.io.IOException

interface TelemetryDisk {
    @Throws(IOException::class)
    fun makeDirectory(directory: File)

    fun exists(file: File): Boolean

    @Throws(IOException::class)
    fun read(file: File): ByteArray

    @Throws(IOException::class)
    fun read(file: File, from: Long, count: Int): ByteArray

    fun size(file: File): Long?

    @Throws(IOException::class)
    fun replace(file: File, data: ByteArray)

    @Throws(IOException::class)
    fun append(file: File, data: ByteArray)

    fun remove(file: File)

    fun list(directory: File): List<String>
}
