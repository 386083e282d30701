package glass.relay.bridge.glasses

import glass.relay.bridge.protocol.Crc16

/**
 * The large-data container: a six-byte header followed by the payload.
 *
 * ```
 *   byte 0      0xBC
 *   byte 1      command
 *   bytes 2-3   payload length, little-endian
 *   bytes 4-5   CRC-16 of the payload, little-endian; all ones for an empty payload
 *   bytes 6-    the payload
 * ```
 */
object LargeData {
    /**
     * Only DEVICE_INFO is named here; versionRequest and versionInfo write the same value as a
     * literal.
     */
    const val DEVICE_INFO = 0x43
    const val PREFIX = 0xBC
    const val HEADER_LENGTH = 6

    /**
     * A command: one command byte and the payload it carries. An empty payload is sent with
     * zero length and an all-ones check value.
     */
    fun encode(command: Int, payload: List<Int> = emptyList()): List<Int> {
        if (payload.isEmpty()) {
            return listOf(PREFIX, command and 0xFF, 0, 0, 0xFF, 0xFF)
        }
        val crc = Crc16.of(ByteArray(payload.size) { payload[it].toByte() })
        // Length and CRC go low byte first. A 300-byte payload gives length bytes 0x2C, 0x01.
        return listOf(PREFIX, command and 0xFF, payload.size and 0xFF, (payload.size ushr 8) and 0xFF, crc and 0xFF, (crc ushr 8) and 0xFF) + payload
    }

    /** Asks the device for its versions: command `0x43` with the one-byte payload `0x01`. */
    fun versionRequest(): List<Int> = encode(0x43, listOf(0x01))

    /**
     * Reads the reply to [versionRequest]: four little-endian lengths at payload bytes 1-8,
     * then the four UTF-8 strings they measure, starting at byte 9.
     */
    fun versionInfo(frame: Frame): DeviceVersions? {
        // Nine bytes is the minimum: byte 0 plus the four two-byte lengths.
        if (!frame.checksumOK || frame.command != 0x43 || frame.payload.size < 9) return null
        val p = frame.payload
        val lengths = listOf(1 to 2, 3 to 4, 5 to 6, 7 to 8)
            .map { (lo, hi) -> p[lo] or (p[hi] shl 8) }
        // All four lengths are checked to fit before any string is read, so the reads below stay
        // in bounds. Bytes past the last string are ignored.
        if (9 + lengths.sum() > p.size) return null
        var at = 9
        // The strings are cut in order: at is shared across the lambda calls, so each one starts
        // where the previous one ended.
        val fields = lengths.map { n -> String(ByteArray(n) { p[at++].toByte() }, Charsets.UTF_8) }
        return DeviceVersions(fields[0], fields[1], fields[2], fields[3])
    }

    data class Frame(val command: Int, val payload: List<Int>, val checksumOK: Boolean = true)

    /**
     * Splits a byte stream into frames. Bytes before a [PREFIX] are skipped, and a frame short
     * of its declared length waits for more input.
     */
    class Parser {
        private val buffer = ArrayDeque<Int>()
        var checksumErrors = 0
            private set

        fun feed(chunk: List<Int>): List<Frame> {
            buffer.addAll(chunk)
            val out = ArrayList<Frame>()
            while (buffer.size >= HEADER_LENGTH) {
                // To resync, drop the stray byte, then everything up to the next PREFIX. If none
                // is buffered, the whole buffer is garbage.
                if (buffer.first() != PREFIX) {
                    buffer.removeFirst()
                    val at = buffer.indexOf(PREFIX)
                    if (at > 0) repeat(at) { buffer.removeFirst() } else if (at < 0) buffer.clear()
                    continue
                }
                val payloadLength = buffer[2] or (buffer[3] shl 8)
                val total = HEADER_LENGTH + payloadLength
                // A partial frame stays buffered, untouched, until a later feed completes it.
                if (buffer.size < total) break
                val payload = buffer.subList(HEADER_LENGTH, total).toList()
                val declared = buffer[4] or (buffer[5] shl 8)
                // A checksum mismatch still consumes the frame and returns it, marked not ok. It
                // does not trigger a resync.
                val ok = if (payload.isEmpty()) declared == 0xFFFF else declared == Crc16.of(ByteArray(payload.size) { payload[it].toByte() })
                if (!ok) checksumErrors++
                val command = buffer[1]
                repeat(total) { buffer.removeFirst() }
                out.add(Frame(command, payload, ok))
            }
            return out
        }
    }
}
