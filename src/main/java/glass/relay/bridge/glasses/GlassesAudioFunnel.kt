package glass.relay.bridge.glasses

/**
 * Hands the glasses-mic PCM to one optional consumer besides the owning
 * [AIGlassesUplink]. A failing consumer never reaches the caller.
 */
object GlassesAudioFunnel {

    /** The single audio consumer, or null while none is live. */
    @Volatile
    var sink: ((AIGlassesUplink, ShortArray) -> Unit)? = null

    /**
     * Hands [samples] to the consumer, if any. An exception thrown by the
     * consumer is swallowed.
     */
    fun offer(uplink: AIGlassesUplink, samples: ShortArray) {
        // Read the volatile field once, so clearing it between the check and the call cannot turn
        // into a null call.
        val sink = sink ?: return
        runCatching { sink(uplink, samples) }
    }

    /**
     * Decodes little-endian 16-bit PCM and offers it. Only 16 kHz audio is
     * accepted, and nothing is decoded while no consumer is live.
     */
    fun offerBytes(uplink: AIGlassesUplink, bytes: ByteArray, sampleRate: Int) {
        val sink = sink
        when {
            // No consumer live.
            sink == null -> return
            sampleRate != 16000 -> return
            bytes.size < 2 -> return
        }
        // Little-endian 16-bit PCM, trailing odd byte dropped.
        val n = bytes.size / 2
        val samples = ShortArray(n)
        for (i in 0 until n) {
            // Low byte first; masking with 0xFF stops sign extension. Bytes 0x34, 0x12 give
            // 0x1234, and 0xFF, 0xFF give -1.
            samples[i] = (((bytes[i * 2 + 1].toInt() and 0xFF) shl 8) or (bytes[i * 2].toInt() and 0xFF)).toShort()
        }
        // offer reads sink again, so a consumer cleared since the check receives nothing.
        offer(uplink, samples)
    }
}
