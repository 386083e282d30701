package glass.relay.bridge.voice

/** One microphone chunk with its format. */
class MicChunk(
    val data: ByteArray,
    val codec: String = "pcm16",
    val sampleRate: Int = 16_000,
    /** The echo reference that belongs to this chunk, if any. */
    val echo: EchoResidual? = null,
)
