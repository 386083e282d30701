package glass.relay.bridge.day

import java.io.ByteArrayOutputStream

/** Assembles one Ogg page around a list of packets (RFC 3533). */
internal object OggPage {
    const val HEADER_BYTES = 27
    const val FLAG_BOS = 0x02 // begin of stream
    const val FLAG_EOS = 0x04 // end of stream

    fun build(
        packets: List<ByteArray>,
        granule: Long,
        serial: Int,
        sequence: Int,
        bos: Boolean = false,
        eos: Boolean = false,
    ): ByteArray {
        // Lacing values: each packet is split into 255-byte runs; a run shorter than 255
        // ends that packet. A packet of exactly 255 therefore gets a trailing 0 lacing value.
        val lacing = ArrayList<Int>()
        val body = ByteArrayOutputStream()
        for (packet in packets) {
            var remaining = packet.size
            while (remaining >= 255) {
                lacing += 255
                remaining -= 255
            }
            // Always appended, so a 0-byte packet takes one lacing value of 0 and 510 bytes take
            // 255, 255, 0.
            lacing += remaining
            body.write(packet)
        }
        // This builder never continues a packet onto a next page; callers keep each page within
        // 255 lacing values.
        require(lacing.size <= OggOpus.MAX_SEGMENTS) { "a page holds at most 255 segments" }

        val page = ByteArray(HEADER_BYTES + lacing.size + body.size())
        "OggS".toByteArray(Charsets.US_ASCII).copyInto(page, 0)
        page[4] = 0 // stream structure version
        page[5] =
            ((if (bos) FLAG_BOS else 0) or (if (eos) FLAG_EOS else 0)).toByte()
        putLE(page, 6, granule, 8)
        putLE(page, 14, serial.toLong(), 4)
        putLE(page, 18, sequence.toLong(), 4)
        // The checksum is computed over the page with its own field zeroed.
        putLE(page, 22, 0, 4)
        // At most 255 after the check above, so the count fits one unsigned byte.
        page[26] = lacing.size.toByte()
        lacing.forEachIndexed { i, value -> page[27 + i] = value.toByte() }
        body.toByteArray().copyInto(page, HEADER_BYTES + lacing.size)
        // The CRC covers the whole page, so it is written last, over the zeroed field.
        putLE(page, 22, OggCRC.checksum(page).toLong() and 0xFFFF_FFFFL, 4)
        return page
    }

    /**
     * Matches the lacing loop: 254 bytes give 1, 255 give 2, 600 give 3.
     */
    internal fun segments(byteCount: Int): Int = byteCount / 255 + 1

    internal fun putLE(into: ByteArray, at: Int, value: Long, bytes: Int) {
        // Low byte first; bits of value beyond [bytes] bytes are dropped.
        for (i in 0 until bytes) into[at + i] = (value ushr (8 * i)).toByte()
    }

    internal fun readLE(from: ByteArray, at: Int, bytes: Int): Long {
        var value = 0L
        for (i in 0 until bytes) value = value or ((from[at + i].toLong() and 0xFF) shl (8 * i))
        return value
    }
}
