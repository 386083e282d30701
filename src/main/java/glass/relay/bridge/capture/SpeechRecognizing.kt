package glass.relay.bridge.capture

import java.io.IOException

/**
 * Transcribing what the microphone heard. Between [start] and [finish], frames
 * are fed in with [append].
 */
interface SpeechRecognizing {
    /** Begin a segment. Throws [IOException] if the recogniser cannot start. */
    @Throws(IOException::class)
    fun start()

    /** One more frame of what was heard. */
    fun append(frame: AudioFrame)

    /**
     * End the segment and return its transcript.
     */
    suspend fun finish(): String

    /** Abandon the segment without a transcript. */
    fun cancel()
}
