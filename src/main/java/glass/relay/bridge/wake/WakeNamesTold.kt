package glass.relay.bridge.wake

/**
 * Names that were just told, kept for the echo window so that hearing one of
 * them again soon after can be recognized.
 */
class WakeNamesTold {
    private val told = mutableListOf<Pair<String, Long>>()

    @Synchronized
    fun told(name: String, atMs: Long) {
        // Stale entries are dropped on each add so the list stays bounded. recent still filters
        // because entries age between adds.
        told.removeAll { atMs - it.second > ECHO_WINDOW_MS }
        told.add(name to atMs)
    }

    /** Names said recently enough that hearing one of them again means nothing. */
    @Synchronized
    fun recent(atMs: Long): List<String> =
        told.filter { atMs - it.second <= ECHO_WINDOW_MS }.map { it.first }

    companion object {
        // How long a told name counts as recent.
        const val ECHO_WINDOW_MS = 10_000L
    }
}
