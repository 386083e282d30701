package glass.relay.bridge.glasses

/** Splits glasses audio packets into Opus frames. */
object GlassesOpusPackets {
    /**
     * Splits a packet into frames of [frameBytes] (or [FRAME_BYTES]) only when
     * it is longer than one frame and its length is an exact multiple of the
     * frame size. Any other packet is returned whole.
     */
    fun frames(packet: ByteArray, frameBytes: Int? = null): List<ByteArray> {
        if (packet.isEmpty()) return emptyList()
        // A null, zero or negative size falls back to FRAME_BYTES.
        val size = frameBytes?.takeIf { it > 0 } ?: FRAME_BYTES
        // With size 80, 240 bytes give three frames, while 80 or 200 bytes come back whole.
        if (packet.size <= size || packet.size % size != 0) return listOf(packet)
        val count = packet.size / size
        return List(count) { index ->
            packet.copyOfRange(index * size, (index + 1) * size)
        }
    }

    const val FRAME_BYTES = 80
}
