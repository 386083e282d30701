package glass.relay.bridge.wake

/**
 * The last two seconds of what was heard, held before anything is decided
 * about it, so a recording can start with what came just before it.
 */
class WakePreRoll<T> {

    private val held = ArrayDeque<Pair<T, Long>>()

    @Synchronized
    fun keep(chunk: T, atMs: Long) {
        held.addLast(chunk to atMs)
        // Trimming goes by the newest chunk's time. A chunk at 0 ms stays through a keep at 2,000
        // and is dropped at 2,001.
        while (held.isNotEmpty() && atMs - held.first().second > KEEP_MS) {
            held.removeFirst()
        }
    }

    /** Everything still relevant, oldest first, and empties the buffer. */
    @Synchronized
    fun take(atMs: Long): List<T> =
        held.filter { atMs - it.second <= KEEP_MS }.map { it.first }.also {
            // Cleared so the same audio is never handed out twice. take also filters, because time
            // may pass after the last keep.
            held.clear()
        }

    companion object {
        const val KEEP_MS = 2_000L
    }
}
