package glass.relay.bridge.voice

/**
 * The echo canceller's engine. It is fed both streams: what the phone plays (render) and what the
 * mic captures (capture), and removes the former from the latter.
 */
interface AecEngine {
    /** Passes the audio the phone plays to the engine as the echo reference. */
    fun render(frame: ShortArray)

    /** Feeds a captured mic frame to the engine, to be processed against the render stream. */
    fun capture(frame: ShortArray)

    /** Hint for the echo path's delay in ms, or null for none. */
    fun setDelayHint(ms: Int?)

    /** The engine's telemetry snapshot. */
    fun stats(): AecEngineStats

    /** Resets the engine's state. */
    fun reset()

    /**
     * Distinct from reset(): reset clears state for further use, while release is the owner's last
     * call on the engine.
     */
    fun release()
}
