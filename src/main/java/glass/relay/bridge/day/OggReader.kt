package glass.relay.bridge.day

/**
 * Reads an `.opus` file's own framing back.
 *
 * Every page-boundary fact stops here: which bytes are complete, what granule they
 * end the stream at, and which stream they belong to. The bytes themselves are only
 * ever split and glued, never read as audio.
 */
object OggReader {

    /**
     * Scans an `.opus` file and reports what it holds, or null when no page is intact.
     *
     * The pre-skip is read from `OpusHead` when it opens the first page's payload (found
     * properly, not by substring search, which can match inside audio bytes).
     */
    fun scan(data: ByteArray): OggScan? {
        var offset = 0
        var pages = 0
        var lastGranule = 0L
        var serial = 0
        var lastSequence = 0
        var endsWithEOS = false
        var preSkip = 0
        // Ends just past the last page that passed every check; anything after it can be cut off.
        var completeBytes = 0

        while (true) {
            // Each failed check ends the scan at the last good page; nothing past a bad page is
            // examined.
            if (offset + OggPage.HEADER_BYTES > data.size) break
            // The capture pattern "OggS".
            if (data[offset] != 0x4F.toByte() || data[offset + 1] != 0x67.toByte() ||
                data[offset + 2] != 0x67.toByte() || data[offset + 3] != 0x53.toByte()
            ) break
            // Only stream structure version 0 is accepted.
            if (data[offset + 4] != 0.toByte()) break

            val flags = data[offset + 5].toInt()
            val granule = OggPage.readLE(data, offset + 6, 8)
            val pageSerial = OggPage.readLE(data, offset + 14, 4).toInt()
            val sequence = OggPage.readLE(data, offset + 18, 4).toInt()
            // Read unsigned: a page can list up to 255 lacing values.
            val tableCount = data[offset + 26].toInt() and 0xFF
            val tableStart = offset + OggPage.HEADER_BYTES
            // The lacing table must be present before it is summed into the payload length.
            if (tableStart + tableCount > data.size) break
            var payloadLength = 0
            for (i in 0 until tableCount) payloadLength += (data[tableStart + i].toInt() and 0xFF)
            val total = OggPage.HEADER_BYTES + tableCount + payloadLength
            if (offset + total > data.size) break

            // Verify the checksum so a torn tail is dropped rather than passed on.
            val page = data.copyOfRange(offset, offset + total)
            val stored = OggPage.readLE(page, 22, 4).toInt()
            // Zeroed in the copy only, matching how the writer computed the CRC.
            for (i in 22..25) page[i] = 0
            if (OggCRC.checksum(page) != stored) break

            // Set only once the CRC passes, so the result describes the intact prefix.
            lastGranule = granule
            serial = pageSerial
            lastSequence = sequence
            endsWithEOS = (flags and OggPage.FLAG_EOS) != 0

            // The ID header is the first packet on the first page, and the only place
            // the pre-skip is written.
            if (pages == 0 && payloadLength >= 19) {
                // The payload begins right after the lacing table; 19 bytes is the ID header's
                // fixed size.
                val head = String(data, tableStart + tableCount, 8, Charsets.US_ASCII)
                // Pre-skip sits at bytes 10 and 11 of OpusHead, little-endian.
                if (head == "OpusHead") preSkip = OggPage.readLE(data, tableStart + tableCount + 10, 2).toInt()
            }

            offset += total
            completeBytes = offset
            pages++
            if (endsWithEOS) break
        }

        // No page passed the checks.
        if (pages == 0) return null
        return OggScan(
            completeBytes = completeBytes,
            pages = pages,
            serial = serial,
            lastSequence = lastSequence,
            lastGranule = lastGranule,
            endsWithEOS = endsWithEOS,
            preSkip = preSkip,
        )
    }

    /** An end-of-stream page with no packets, continuing after [after]. */
    fun closingPage(after: OggScan): ByteArray = OggPage.build(
        packets = emptyList(),
        granule = after.lastGranule,
        serial = after.serial,
        sequence = after.lastSequence + 1,
        eos = true,
    )
}
