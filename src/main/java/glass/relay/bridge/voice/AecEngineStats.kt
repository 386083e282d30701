package glass.relay.bridge.voice

/**
 * The engine's own telemetry, in the units it reports them in.
 */
data class AecEngineStats(
    /** Echo return loss enhancement, dB. */
    val erleDb: Double = 0.0,
    /** Echo return loss, dB. */
    val erlDb: Double = 0.0,
    /** Estimated echo-path delay, ms. */
    val delayMs: Int = 0,
    /** Residual echo likelihood. */
    val residualEchoLikelihood: Double = 0.0,

    /** Recent peak of the residual echo likelihood. */
    val residualEchoLikelihoodRecentMax: Double = 0.0,

    /** Maximum delay, ms. */
    val maxDelayMs: Int = 0,

    /** Number of delay filters. */
    val delayFilters: Int = 0,
)
