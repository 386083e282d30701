package glass.relay.app.conversation

import glass.relay.bridge.voice.MicChunk
import glass.relay.bridge.voice.MicrophoneSource
import glass.relay.bridge.voice.VoiceMicrophone

/**
 * A [VoiceMicrophone] that has the hub's microphone measure each chunk on its way to the sink, and
 * resets the measured level to zero when stopped.
 */
class MeasuringMicrophone(
    private val inner: VoiceMicrophone,
    private val hub: ConversationHub,
) : VoiceMicrophone {
    override val refusal: MicrophoneSource? get() = inner.refusal
    override val cancelling: Boolean get() = inner.cancelling

    override fun start(sink: (MicChunk) -> Unit): VoiceMicrophone.Echo? =
        inner.start { chunk ->
            hub.microphone.measure(chunk)
            // Measured before forwarding, so the level is current when the sink sees the chunk.
            sink(chunk)
        }

    override fun stop() {
        inner.stop()
        // Zeroed after stopping so the meter doesn't keep the last chunk's level.
        hub.microphone.measured(0f)
    }
}
