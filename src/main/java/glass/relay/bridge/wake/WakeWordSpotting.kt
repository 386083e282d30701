package glass.relay.bridge.wake

/** The detection seam: PCM16 samples in, one boolean out. */
interface WakeWordSpotting {
    /** Feed samples; true when the phrase is spotted. */
    fun process(samples: ShortArray): Boolean

    /** Restart decoding so the same utterance is not re-spotted. */
    fun reset()

    /** The peak score since the last call, consumed; null when the engine has none. */
    fun takePeakScore(): Float? = null

    /** Release resources. */
    fun close() {}
}
