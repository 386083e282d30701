package glass.relay.bridge.steer

/// Caps drives: at most one per [GAP_MS] and [PER_MINUTE] per [MINUTE_MS].
class SteerRate {
    private val times = ArrayDeque<Long>()

    /// Records the drive and returns true, or returns false having recorded
    /// nothing. [nowMs] is the caller's clock.
    @Synchronized
    fun admit(nowMs: Long): Boolean {
        // Entries a full minute old are dropped, so the count covers only the last minute.
        while (times.isNotEmpty() && nowMs - times.first() >= MINUTE_MS) times.removeFirst()
        // With drives at 0 and 500 ms, the second is refused because the gap is under 600.
        times.lastOrNull()?.let { if (nowMs - it < GAP_MS) return false }
        if (times.size >= PER_MINUTE) return false
        times.addLast(nowMs)
        return true
    }

    @Synchronized
    fun clear() {
        times.clear()
    }

    companion object {
        const val GAP_MS = 600L
        const val MINUTE_MS = 60_000L
        const val PER_MINUTE = 20
    }
}
