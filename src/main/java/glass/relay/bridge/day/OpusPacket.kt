package glass.relay.bridge.day

/** Reads just enough of an Opus packet to size it at 48 kHz. */
internal object OpusPacket {
    /** The packet's length at 48 kHz, or null when it is empty, truncated or holds no frames. */
    fun samples48k(packet: ByteArray): Int? {
        if (packet.isEmpty()) return null
        val toc = packet[0].toInt() and 0xFF
        // The top five bits are the config; the low two bits are the frame-count code.
        val config = toc shr 3
        // Within each group the length cycles by config: config 1 is 960 samples, 20 ms at 48 kHz.
        val frameSize =
            when (config) {
                in 0..11 -> intArrayOf(480, 960, 1920, 2880)[config % 4] // SILK
                in 12..15 -> intArrayOf(480, 960)[config % 2] // hybrid
                else -> intArrayOf(120, 240, 480, 960)[config % 4] // CELT
            }
        val frames =
            when (toc and 3) {
                0 -> 1
                1, 2 -> 2
                else -> {
                    if (packet.size < 2) return null
                    // Code 3 carries its frame count in the low six bits of the second byte; a
                    // count of zero is rejected below.
                    packet[1].toInt() and 63
                }
            }
        if (frames <= 0) return null
        return frameSize * frames
    }
}
