package glass.relay.bridge

/** Sends a raw frame to the glasses and returns the reply frame. */
interface GlassesRawCommands {
    /**
     * Suspends until the reply frame is available, so callers need a coroutine.
     */
    suspend fun sendFrame(frame: ByteArray): ByteArray
}
