package glass.relay.bridge.link

/**
 * The LINK's keepalive: a `ping` every [everyMs], and a drop when the pong does
 * not come back within [pongWaitMs].
 *
 * - [everyMs] `0` DISABLES the keepalive entirely.
 */
data class LinkKeepalive(
    val everyMs: Long = 20_000,
    val pongWaitMs: Long = 10_000,
    val firstWordMs: Long = 20_000,
) {
    /**
     * Only everyMs decides this. With the defaults, worst-case detection is 20_000 + 10_000 =
     * 30_000 ms, and a negative pongWaitMs counts as 0.
     */
    val isEnabled: Boolean get() = everyMs > 0

    /**
     * Worst-case time from a freshly-broken connection to its detection: one
     * full interval to send the probe that never gets its pong, then the pong
     * wait itself. [Long.MAX_VALUE] for a disabled keepalive.
     */
    val worstCaseDetectionMs: Long
        get() = if (isEnabled) everyMs + maxOf(0L, pongWaitMs) else Long.MAX_VALUE

    companion object {
        /** No keepalive. */
        val DISABLED = LinkKeepalive(everyMs = 0, pongWaitMs = 0, firstWordMs = 0)

        /** Reason text for a missed pong. */
        fun noAnswer(pongWaitMs: Long): String =
            "no answer to a keepalive ping in ${pongWaitMs}ms"
    }
}
