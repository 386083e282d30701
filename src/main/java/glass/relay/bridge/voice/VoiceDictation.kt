package glass.relay.bridge.voice

/**
 * Speech recognition for a voice call: what was heard, as text.
 */
interface VoiceDictation {

    /**
     * Listen, and report on [events]: live words as they arrive, the final
     * sentence, or why there was none.
     *
     * Returns true if listening began.
     */
    fun listen(events: (DictationEvent) -> Unit): Boolean

    /**
     * Stop listening, if it still is.
     */
    fun stop()

    /**
     * Receives the raw audio as it is heard: a buffer of 16-bit samples and a
     * number with it. Does nothing by default.
     */
    fun onAudio(handler: ((ShortArray, Int) -> Unit)?) {}

    /**
     * Why this is not the glasses' microphone, when it is not; null when it is.
     */
    val refusal: MicrophoneSource?
        get() = null
}
