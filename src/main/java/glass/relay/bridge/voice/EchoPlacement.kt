package glass.relay.bridge.voice

/**
 * The reference window that belongs against a microphone arc.
 *
 * [gaps] counts punctures that reached into the arc: zero means every mic block sees the exact
 * loudspeaker signal it was mixed with.  [jitterMs] is the clock drift observed across the arc.
 */
data class EchoPlacement(
    val signal: EchoSignal,
    val gaps: Int = 0,
    val gapSamples: Int = 0,
    val jitterMs: Double = 0.0,
) {
    /**
     * Integer division truncates, so 800 gap samples at 16000 Hz give 50 ms, and 15 samples give
     * 0.
     */
    val gapMs: Int get() = gapSamples * 1000 / EchoReference.RATE

    /** This placement restricted to [from, to), with the arc's accounting preserved. */
    fun cropped(from: Double, to: Double): EchoPlacement = copy(
        signal = signal.cropped(from, to),
    )
}
