package glass.relay.bridge.link

/** Backoff tunables. */
data class BackoffOptions(
    val baseMs: Long = 500L,
    val maxMs: Long = 30_000L,
    /** Fraction of the delay that is randomized. 0.0 = deterministic, 1.0 = full jitter. */
    val jitter: Double = 0.5,
)
