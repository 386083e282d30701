package glass.relay.bridge.voice

/**
 * A microphone the voice mode can read from.
 */
interface VoiceMicrophone {

    /**
     * Begin delivering captured chunks to [sink].
     */
    fun start(sink: (MicChunk) -> Unit): Echo?

    /**
     * The interface supplies no default here. Each microphone must define how delivery started by
     * start ends.
     */
    fun stop()

    /** What [start] reports: whether echo cancellation is in effect. */
    data class Echo(val cancelled: Boolean)

    /** Whether this microphone reports cancelling; false by default. */
    val cancelling: Boolean get() = false

    /** The source that refused the microphone, or null when none did. */
    val refusal: MicrophoneSource? get() = null
}
