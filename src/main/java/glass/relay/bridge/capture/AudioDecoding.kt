/*
 * Converts audio frames to 16-bit PCM, returning null for frames it cannot decode.
 */
package glass.relay.bridge.capture

interface AudioDecoding {

    val sampleRateHz: Int

    val channelCount: Int

    fun toPcm16(frame: AudioFrame): ByteArray?
}
