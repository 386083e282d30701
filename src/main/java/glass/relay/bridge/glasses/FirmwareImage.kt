package glass.relay.bridge.glasses

import glass.relay.bridge.protocol.Crc16

/**
 * A firmware file whose 80-byte header has been checked: magic, matching
 * length fields, body size and body checksum.
 */
class FirmwareImage private constructor(
    val name: String,
    val targetModel: String,
    val file: ByteArray,
) {
    /**
     * Returns a fresh copy on every access.
     */
    val body: ByteArray get() = file.copyOfRange(HEADER_LENGTH, file.size)

    /** Simple 16-bit sum of every byte of the file. */
    fun getSum16(): Int {
        var sum = 0
        // Wraps at 16 bits. For example, 258 bytes of 0xFF sum to 65790, which gives 254.
        for (b in file) sum = (sum + (b.toInt() and 0xFF)) and 0xFFFF
        return sum
    }

    /** The 16-bit CRC of the whole file. */
    val crc16: Int get() = Crc16.of(file)

    /** Header bytes 12-15: the checksum declared for the body. */
    val declaredBodyChecksum: Long get() = le32(file, 12)

    /**
     * Only the argument is trimmed here, because field() already trimmed targetModel.
     */
    fun matches(model: String?): Boolean = targetModel == model?.trim()

    sealed interface ImageError {
        // A short or unrecognised file is reported as not a software file, and any later failure
        // as damaged.
        val words: UpdateWords get() = when (this) {
            is Truncated, is NotAnImage -> UpdateWords.NotASoftwareFile
            else -> UpdateWords.Damaged
        }

        data class Truncated(val count: Int) : ImageError
        data class NotAnImage(val firstBytes: List<Int>) : ImageError
        data class LengthsDisagree(val first: Long, val second: Long) : ImageError
        data class BodySize(val declared: Long, val present: Int) : ImageError
        data class Checksum(val declared: Long, val computed: Long) : ImageError
    }

    class Refused(val error: ImageError) : Exception(error.toString())

    companion object {
        const val MAGIC = 2176697317L
        const val HEADER_LENGTH = 80

        /**
         * Little-endian and held in a Long, so values of 2^31 and above stay positive.
         */
        private fun le32(b: ByteArray, at: Int): Long =
            (b[at].toLong() and 0xFF) or
                ((b[at + 1].toLong() and 0xFF) shl 8) or
                ((b[at + 2].toLong() and 0xFF) shl 16) or
                ((b[at + 3].toLong() and 0xFF) shl 24)

        /** Reads a NUL-terminated UTF-8 text field of fixed width from the header. */
        private fun field(b: ByteArray, at: Int, length: Int): String {
            val raw = b.copyOfRange(at, at + length)
            // With no NUL, the whole field width is used.
            val end = raw.indexOf(0.toByte()).let { if (it < 0) raw.size else it }
            return String(raw, 0, end, Charsets.UTF_8).trim()
        }

        /** Validates the header and body; throws [Refused] on the first problem found. */
        @Throws(Refused::class)
        fun parse(data: ByteArray): FirmwareImage {
            // Checked first so every fixed header offset read below is in range.
            if (data.size < HEADER_LENGTH) throw Refused(ImageError.Truncated(data.size))
            if (le32(data, 0) != MAGIC) {
                throw Refused(ImageError.NotAnImage(data.take(4).map { it.toInt() and 0xFF }))
            }
            val declared = le32(data, 4)
            val duplicate = le32(data, 8)
            // Bytes 4-7 and 8-11 hold the same length twice and must agree.
            if (declared != duplicate) {
                throw Refused(ImageError.LengthsDisagree(declared, duplicate))
            }
            // The declared length must equal the bytes after the header exactly, so trailing or
            // missing bytes are both refused.
            if (declared != (data.size - HEADER_LENGTH).toLong()) {
                throw Refused(ImageError.BodySize(declared, data.size - HEADER_LENGTH))
            }
            val expected = le32(data, 12)
            var computed = 0L
            for (i in HEADER_LENGTH until data.size) {
                // The body checksum is a plain byte sum kept to 32 bits, so it wraps instead of
                // overflowing. Only body bytes count, never the header.
                computed = (computed + (data[i].toLong() and 0xFF)) and 0xFFFF_FFFFL
            }
            if (expected != computed) throw Refused(ImageError.Checksum(expected, computed))
            return FirmwareImage(
                name = field(data, 16, 32),
                targetModel = field(data, 48, 16),
                file = data,
            )
        }
    }
}
