package glass.relay.bridge.voice

/**
 * Silences microphone chunks.
 */
object MutedAudio {
    /**
     * A PCM chunk of the same length with every byte zeroed, or null for any other codec.
     */
    fun silenced(chunk: MicChunk): MicChunk? = when (chunk.codec) {
        "pcm16" -> MicChunk(ByteArray(chunk.data.size), chunk.codec, chunk.sampleRate)
        else -> null
    }
}
