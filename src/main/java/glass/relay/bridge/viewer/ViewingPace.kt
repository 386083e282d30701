package glass.relay.bridge.viewer

/**
 * The viewing pace: non-essential sends keep at least [GAP_MS] between
 * them; a send that comes too soon waits for the rest of the gap.
 * Essential sends never wait. Pure: this only decides WHEN to send.
 */
data class ViewingPace(val lastSentAt: Long? = null) {
    /** Whether to send now, or how long to wait if not now. */
    sealed class Decision {
        data object Now : Decision()
        data class Later(val ms: Long) : Decision()
    }

    /** [essential] sends go now; others wait out the gap since the last send. */
    fun decide(now: Long, essential: Boolean): Decision {
        // Nothing sent yet means no gap to keep, so even non-essential sends go now.
        val last = lastSentAt ?: return Decision.Now
        if (essential) return Decision.Now
        // With last send at 5000 and now 5400, this is 5000 + 1000 - 5400 = 600 ms still to wait.
        val wait = last + GAP_MS - now
        return if (wait <= 0) Decision.Now else Decision.Later(wait)
    }

    /** Records a send at [at]: the pace restarts from there. */
    fun sent(at: Long) = copy(lastSentAt = at)

    companion object {
        /** The minimum gap between non-essential sends, in milliseconds. */
        const val GAP_MS = 1_000L
    }
}
