package glass.relay.bridge.capture

/**
 * One frame of captured audio as it came off its source: the encoded [data], its [sequence] number
 * in the stream, when it was taken ([timestampMs], 0 when unknown), and its [format]
 * ("pcm16", "opus").
 */
class AudioFrame(
    val data: ByteArray,
    val sequence: Int,
    val timestampMs: Long,
    val format: String,
)
