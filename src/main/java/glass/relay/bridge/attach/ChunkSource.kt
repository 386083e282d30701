/*
 * Supplies byte ranges of an upload body from memory or from a file, so data can be read in chunks
 * by offset and length.
 */
package glass.relay.bridge.attach

import java.io.File
import java.io.RandomAccessFile

interface ChunkSource {
    val size: Long
    fun read(offset: Long, length: Int): ByteArray

    class Bytes(private val data: ByteArray) : ChunkSource {
        override val size: Long get() = data.size.toLong()
        /**
         * Offsets are narrowed to Int, and a range past the end makes copyOfRange throw.
         */
        override fun read(offset: Long, length: Int): ByteArray =
            data.copyOfRange(offset.toInt(), (offset + length).toInt())
    }

    class OfFile(private val file: File) : ChunkSource {
        override val size: Long get() = file.length()
        /**
         * Opens the file on every call; readFully throws if fewer than length bytes remain after
         * offset.
         */
        override fun read(offset: Long, length: Int): ByteArray =
            RandomAccessFile(file, "r").use {
                val out = ByteArray(length)
                it.seek(offset)
                it.readFully(out)
                out
            }
    }
}
