package glass.relay.bridge.capture

/**
 * An [AudioDecoding] that only accepts audio already in PCM-16 form and hands it
 * back unchanged; any other format yields null.
 */
class PassthroughPcm(
    override val sampleRateHz: Int = 16000,
    override val channelCount: Int = 1,
) : AudioDecoding {

    override fun toPcm16(frame: AudioFrame): ByteArray? {
        // Exact, case-sensitive format match; the frame's own array is returned, not copied.
        return if (frame.format == "pcm16") frame.data else null
    }
}
