package glass.relay.bridge.wake

/**
 * The sound played when the wake word is heard, drawn from the standard speech cue.
 */
object WakeChime {
    /** Default playback sample rate. */
    const val RATE = 24_000

    /**
     * Taken from the standard cue, so the chime has the same shape at any rate given to [samples].
     */
    val shape: SpeechCue.Shape get() = SpeechCue.STANDARD

    /** The chime as 16-bit PCM at [rate]. */
    fun samples(rate: Int = RATE): ShortArray = SpeechCue.pcm16(shape, rate)
}
