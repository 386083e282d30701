package glass.relay.bridge.day

import kotlin.random.Random

/** Assembles an `.opus` file from Opus packets: ID header, comment header, packets. */
internal class OggOpusWriter(
    /** Receives each finished page, in order. */
    private val sink: (ByteArray) -> Unit,
    inputSampleRate: Int = 16000,
    channels: Int = 1,
    /** In 48 kHz samples: the encoder's lookahead, which leads the file. */
    val preSkip: Int = 0,
    val serial: Int = Random.nextInt(1, Int.MAX_VALUE),
) {
    /**
     * The two headers take sequence 0 and 1, so audio pages start at 2.
     */
    private var sequence = 0

    private var pending = ArrayList<ByteArray>()
    /**
     * Lacing values the pending packets will need; this is checked against 255 before each packet
     * joins.
     */
    private var pendingSegments = 0

    /** Ogg counts granules in 48 kHz units regardless of the input rate. */
    var granule = 0L
        private set

    var closed = false
        private set

    var packetsWritten = 0
        private set

    var bytesWritten = 0
        private set

    /** Audio the stream holds, in seconds: pre-skip is warm-up, not content. */
    val seconds: Double get() = maxOf(0L, granule - preSkip).toDouble() / 48_000.0

    init {
        // OpusHead
        write(
            OggPage.build(
                packets = listOf(
                    ByteArray(19).also { h ->
                        "OpusHead".toByteArray(Charsets.US_ASCII).copyInto(h)
                        h[8] = 1                           // version
                        h[9] = channels.toByte()
                        // The header field is 16 bits, so a larger pre-skip is clamped to 65535.
                        OggPage.putLE(h, 10, preSkip.coerceIn(0, 65535).toLong(), 2)
                        // Only records the input rate; granules still count at 48 kHz.
                        OggPage.putLE(h, 12, inputSampleRate.toLong(), 4)
                        OggPage.putLE(h, 16, 0, 2)         // gain
                        h[18] = 0                          // mapping family
                    },
                ),
                granule = 0,
                serial = serial,
                sequence = sequence++,
                bos = true,
            ),
        )

        // OpusTags
        write(
            OggPage.build(
                packets = listOf(
                    ByteArray(8 + 4 + OggOpus.VENDOR.toByteArray().size + 4).also { h ->
                        "OpusTags".toByteArray(Charsets.US_ASCII).copyInto(h)
                        val vendor = OggOpus.VENDOR.toByteArray()
                        OggPage.putLE(h, 8, vendor.size.toLong(), 4)
                        vendor.copyInto(h, 12)
                        // Layout is magic, vendor length, vendor, comment count: with "relay" that
                        // is 8 + 4 + 5 + 4 = 21 bytes.
                        OggPage.putLE(h, 12 + vendor.size, 0, 4) // no tags
                    },
                ),
                granule = 0,
                serial = serial,
                sequence = sequence++,
            ),
        )
    }

    /** Adds one packet; returns false once closed, or on an empty or truncated packet. */
    fun packet(data: ByteArray): Boolean {
        if (closed) return false
        // A page holds at most 255 lacing values, so budget up front: sealing AFTER a
        // packet is in is too late.
        val samples = OpusPacket.samples48k(data) ?: return false
        val segments = OggPage.segments(data.size)
        // Also seals at 50 packets, so small packets still give pages of about a second.
        if (pendingSegments + segments > OggOpus.MAX_SEGMENTS || pending.size >= OggOpus.PACKETS_PER_PAGE) {
            // This runs before the new packet's samples join granule, so the sealed page's granule
            // ends at its own last packet.
            flush()
        }
        pending += data
        pendingSegments += segments
        granule += samples
        packetsWritten++
        return true
    }

    /** Writes the pending packets out as one page. */
    fun flush() {
        if (pending.isEmpty()) return
        write(OggPage.build(pending, granule, serial, sequence++))
        pending = ArrayList()
        pendingSegments = 0
    }

    /** Flushes and marks end-of-stream. Idempotent. */
    fun close() {
        if (closed) return
        closed = true
        // Written even with nothing pending: an empty page still carries the end-of-stream flag.
        write(OggPage.build(pending, granule, serial, sequence++, eos = true))
        pending = ArrayList()
        pendingSegments = 0
    }

    private fun write(page: ByteArray) {
        // Counts the two header pages as well as audio pages.
        bytesWritten += page.size
        sink(page)
    }
}
