package glass.relay.bridge.voice

/** A 16 kHz mono s16le capture tap, tagged with slot arrival time. */
class EchoMicChunk(
    val pcm: ByteArray,
    val arrival: Double,
    val stream: EchoStream,
) {
    /**
     * Two bytes per s16 sample; an odd trailing byte is not counted.
     */
    val sampleCount: Int get() = pcm.size / 2
}
