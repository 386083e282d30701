package glass.relay.bridge.onboarding

/**
 * Looking for glasses that will not appear.
 */
object GlassesFind {
    /** How long the search may run before the last resort is offered. */
    const val PATIENCE_MS = 60_000L

    const val CONNECT_KEY = "setup_glasses_connect"
    const val TRY_AGAIN_KEY = "setup_glasses_try_again"
    /**
     * Offered from exactly PATIENCE_MS on. One recognized pair seen, or a connection under way,
     * holds it back.
     */
    const val LAST_RESORT_KEY = "setup_glasses_last_resort"

    /**
     * Whether to offer the last resort: the search has run its patience out, no
     * recognized glasses were seen, and none are being reached.
     */
    fun lastResort(lookingForMs: Long, recognizedSeen: Int, reaching: Boolean): Boolean =
        lookingForMs >= PATIENCE_MS && recognizedSeen == 0 && !reaching
}
