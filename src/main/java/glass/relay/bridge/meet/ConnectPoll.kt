package glass.relay.bridge.meet

/** When the square may ask the relay again for the paired connectors:
 * every [EVERY_MS] for [FOR_MS] after closing. */
object ConnectPoll {
    /**
     * Asking stops at exactly FOR_MS after closing. At one ask every 2 s, that allows about 30
     * asks.
     */
    const val FOR_MS = 60_000L
    const val EVERY_MS = 2_000L

    /** Ask again while not connected and still within [FOR_MS] of closing. */
    fun asksAgain(closedAtMs: Long, nowMs: Long, connected: Boolean): Boolean =
        !connected && (nowMs - closedAtMs) < FOR_MS
}
