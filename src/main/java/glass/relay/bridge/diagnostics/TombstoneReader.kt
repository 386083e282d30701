/*
 * Reads a varint field 6 as the key to look for and collects repeated field-16 entries, each
 * pairing a varint key with a thread message. frames() takes the entry whose key matches,
 * backtrace() pulls that thread's field-4 frame messages, and identifier() turns each frame into a
 * key. Each nested level gets its own Reader over a copied slice, so a bad length anywhere fails
 * the whole call through runCatching.
 */
package glass.relay.bridge.diagnostics

import java.util.Locale

/**
 * Reads the frames of the crashing thread out of a protobuf tombstone and reduces each to a
 * `library.offset` key (lowercased file name, hex offset, at most 48 characters).
 *
 * A hand-written protobuf walker: lengths are checked against the input, varints are limited to
 * 64 bits, unknown fields are skipped. Any malformed input yields an empty list.
 */
object TombstoneReader {
    /**
     * max counts only frames that have a library name, because unnamed frames are dropped first. A
     * negative max makes take throw, which runCatching turns into an empty list.
     */
    fun frames(
        bytes: ByteArray,
        max: Int = 10,
    ): List<String> =
        runCatching {
            var crashed = -1L
            val threads = mutableMapOf<Long, List<ByteArray>>()
            val reader = Reader(bytes)
            while (reader.more()) {
                val (field, wire) = reader.tag()
                when {
                    // If field 6 appears more than once, the last value wins.
                    field == 6 && wire == 0 -> crashed = reader.varint()
                    field == 16 && wire == 2 -> {
                        val entry = Reader(reader.bytes())
                        var key = -1L
                        var value: ByteArray? = null
                        while (entry.more()) {
                            val (ef, ew) = entry.tag()
                            when {
                                ef == 1 && ew == 0 -> key = entry.varint()
                                ef == 2 && ew == 2 -> value = entry.bytes()
                                else -> entry.skip(ew)
                            }
                        }
                        // An entry without a value is dropped, and a repeated key keeps the last
                        // entry's frames.
                        value?.let { threads[key] = backtrace(it) }
                    }
                    else -> reader.skip(wire)
                }
            }
            (threads[crashed] ?: emptyList()).mapNotNull(::identifier).take(max)
        }.getOrDefault(emptyList())

    private fun backtrace(thread: ByteArray): List<ByteArray> {
        val found = mutableListOf<ByteArray>()
        val reader = Reader(thread)
        while (reader.more()) {
            val (field, wire) = reader.tag()
            when {
                // Keeps every field-4 message in the order it appears.
                field == 4 && wire == 2 -> found += reader.bytes()
                else -> reader.skip(wire)
            }
        }
        return found
    }

    private fun identifier(frame: ByteArray): String? {
        val reader = Reader(frame)
        var offset = 0L
        var library = ""
        while (reader.more()) {
            val (field, wire) = reader.tag()
            when {
                // A repeated field overwrites the earlier one, and a frame without field 1 keeps
                // offset 0.
                field == 1 && wire == 0 -> offset = reader.varint()
                field == 6 && wire == 2 -> library = reader.bytes().decodeToString()
                else -> reader.skip(wire)
            }
        }
        // Example: library "/system/lib64/libFoo.so" becomes "libfoo.so". Any character outside
        // a-z, 0-9, '.', '-' and '_' becomes '-'.
        val symbol = library.substringAfterLast('/').lowercase(Locale.ROOT).map { if (it in 'a'..'z' || it in '0'..'9' || it in ".-_") it else '-' }.joinToString("")
        if (symbol.isEmpty()) return null
        // toHexString treats the offset as unsigned, so the suffix is at most 17 characters and
        // the name keeps at least 31. Example: offset 0x1a2b gives ".1a2b".
        val suffix = ".${java.lang.Long.toHexString(offset)}"
        // Only the name is cut, never the suffix. A 60-character name with suffix ".1a2b" keeps
        // its first 43 characters.
        return (symbol.take(48 - suffix.length) + suffix).take(48)
    }

    private class Reader(
        private val data: ByteArray,
    ) {
        private var at = 0

        fun more(): Boolean = at < data.size

        fun tag(): Pair<Int, Int> {
            val tag = varint()
            // The low three bits are the wire type and the rest is the field number.
            return (tag ushr 3).toInt() to (tag and 7L).toInt()
        }

        /**
         * Reads at most ten bytes (shifts 0 to 63). Running out of input, or a tenth byte that
         * still has its continuation bit set, throws.
         */
        fun varint(): Long {
            var out = 0L
            var shift = 0
            while (true) {
                if (at >= data.size) break
                val byte = data[at++]
                out = out or ((byte.toLong() and 0x7F) shl shift)
                if ((byte.toInt() and 0x80) == 0) return out
                shift += 7
                if (shift > 63) break
            }
            throw IllegalStateException("bad varint")
        }

        fun bytes(): ByteArray {
            // A length beyond Int range can wrap negative on toInt, and the check rejects it.
            val length = varint().toInt()
            if (length < 0 || at + length > data.size) throw IllegalStateException("bad length")
            val out = data.copyOfRange(at, at + length)
            at += length
            return out
        }

        /**
         * Wire types 3, 4, 6 and 7 throw, so input that uses them yields an empty list.
         */
        fun skip(wire: Int) =
            when (wire) {
                0 -> {
                    varint()
                    Unit
                }
                1 -> {
                    // Fixed-width skips are not bounds-checked. Passing the end makes more()
                    // return false, which ends that walk.
                    at += 8
                    Unit
                }
                2 -> {
                    bytes()
                    Unit
                }
                5 -> {
                    at += 4
                    Unit
                }
                else -> throw IllegalStateException("bad wire type")
            }
    }
}
