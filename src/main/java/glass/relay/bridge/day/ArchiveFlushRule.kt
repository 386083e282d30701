package glass.relay.bridge.day

/**
 * The gate and backoff for flushing the archive cache: only worth pulling on an
 * open link and outside a sync, retrying on a growing delay when the drain fails.
 */
object ArchiveFlushRule {
    /** 15·2^(n-1) s capped at 120 s for 1..5 failures, else null (no further retry). */
    fun retryDelaySeconds(afterFailures: Int): Int? =
        if (afterFailures in 1..5) (15 * (1 shl (afterFailures - 1))).coerceAtMost(120) else null

    /** The failure bookkeeping after one drain: reset when it finished or the cache
     *  holds nothing, else count up and schedule the slower retry. */
    fun afterDrain(failures: Int, failed: Boolean, remaining: Int): Pair<Int, Int?> =
        if (failed && remaining > 0) {
            // A drain that failed with items left counts up; the sixth straight failure gets a
            // null delay, so retries stop while the count keeps growing.
            val next = failures + 1
            next to retryDelaySeconds(next)
        } else {
            // Success, or a failed drain that left nothing cached, clears the count and cancels
            // any pending retry.
            0 to null
        }

    /** A flush may start only on an open link, outside a sync and while none is running. */
    fun shouldFlush(linkOpen: Boolean, syncing: Boolean, flushing: Boolean): Boolean =
        linkOpen && !syncing && !flushing
}
