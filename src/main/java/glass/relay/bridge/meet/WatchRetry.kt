package glass.relay.bridge.meet

import glass.relay.bridge.door.DoorFailure

/**
 * The repair schedule for one watch: how long to wait after each failure,
 * when the door gets closed and reopened, and when the watch can't be shown.
 *
 * Pure and clock-injected: [failed] takes `nowMs` and returns what to do;
 * the caller supplies the clock and does the doing.
 *
 * - Quick retries: up to [SLOW_AFTER] failures wait a short, growing
 *   extra of at most [MOST_EXTRA_MS].
 * - Re-anchor: once a broken watch has been failing for
 *   [FIRST_REOPEN_AFTER_MS] (or its door is gone), the door is reopened,
 *   with reopens spaced further apart each time, up to [REOPEN_EVERY_MS].
 * - Backstop: past [SLOW_AFTER] failures the extra wait doubles from
 *   [SLOW_FIRST_MS] up to [SLOW_MOST_MS]; retrying never stops.
 */
class WatchRetry {
    /** What the bridge should *do* in response to one failure. */
    enum class Door { KEEP, REOPEN }

    /** One scheduling decision. [extraMs] is how long to wait before the
     *  next repair. */
    data class Step(
        val door: Door,
        val extraMs: Int,
    )

    var failures = 0
        private set
    /** When the current run of failures began. */
    var failingSinceMs: Long? = null
        private set
    /** Latched: the last status said this watch has no route. */
    var noRoute = false
        private set
    /** Latched: the box has nothing filmed for this view. */
    var nothingFilmed = false
        private set
    /** When the door was last re-anchored. */
    var reopenedAtMs: Long? = null
        private set
    /** Re-anchors performed this outage. Paces the gap between repeats
     *  (see [spacingMs]). Reset by a live answer. */
    var reopens = 0
        private set

    /** Is this watch currently failing? */
    val failing: Boolean get() = failures > 0

    /** The watch can't be shown: either it has no route, or it has failed
     *  more than [SLOW_AFTER] times. Does not stop repair. */
    val cantShow: Boolean get() = noRoute || failures > SLOW_AFTER

    /** Minimum gap since the last re-anchor before the next one: doubles
     *  with each reopen, capped at [REOPEN_EVERY_MS]. */
    internal fun spacingMs(): Long {
        if (reopens <= 0) return 0L
        return minOf(REOPEN_EVERY_MS, FIRST_REOPEN_AFTER_MS shl minOf(reopens, 4))
    }

    /** Record one failed door attempt and schedule the next repair. */
    fun failed(status: Int?, nowMs: Long, doorGone: Boolean = false): Step {
        nothingFilmed = false
        failures++
        val since = failingSinceMs ?: nowMs.also { failingSinceMs = it }
        if (isNoRoute(status)) {
            // No re-anchor for a watch that has no route.
            noRoute = true
            return Step(Door.KEEP, SLOW_MOST_MS)
        }
        val broken = status == null || status == 503 || status == 401
        val due = doorGone || nowMs - since >= FIRST_REOPEN_AFTER_MS
        val onCooldown = reopenedAtMs?.let { nowMs - it < spacingMs() } ?: false
        val reopen = broken && due && !onCooldown
        if (reopen) { reopenedAtMs = nowMs; reopens++ }
        return Step(
            if (reopen) Door.REOPEN else Door.KEEP,
            extraMs(failures),
        )
    }

    /** Like [failed] with a status, but a probe that says the box has
     *  filmed nothing resets the outage and waits [UNFILMED_EXTRA_MS]. */
    fun failed(probe: WatchProbe?, nowMs: Long, doorGone: Boolean = false): Step {
        if (probe != null && probe.boxHasFilmedNothing) {
            failures = 0; failingSinceMs = null; reopens = 0
            nothingFilmed = true; noRoute = false
            return Step(Door.KEEP, UNFILMED_EXTRA_MS)
        }
        return failed(probe?.status, nowMs, doorGone)
    }

    /** The watch answered; the outage is over. */
    fun succeeded() {
        nothingFilmed = false; noRoute = false
        failures = 0; failingSinceMs = null; reopens = 0
    }

    companion object {
        /** Quick-retry backoff ceiling. */
        const val MOST_EXTRA_MS = 1_000

        internal fun extraMs(failures: Int): Int =
            if (failures <= SLOW_AFTER) minOf(MOST_EXTRA_MS, maxOf(0, failures - 1) * 500)
            else minOf(SLOW_MOST_MS, SLOW_FIRST_MS shl minOf(failures - SLOW_AFTER - 1, 6))

        /** How long a watch must be failing before its door is first re-anchored. */
        const val FIRST_REOPEN_AFTER_MS = 1_000L

        /** Longest gap between re-anchors. */
        const val REOPEN_EVERY_MS = 15_000L

        /** Past [SLOW_AFTER] failures, one probe every [SLOW_FIRST_MS],
         *  doubling up to [SLOW_MOST_MS]. */
        const val SLOW_FIRST_MS = 5_000
        const val SLOW_MOST_MS = 300_000
        const val SLOW_AFTER = 4

        /** Extra wait when the box has nothing filmed for the view. */
        const val UNFILMED_EXTRA_MS = 30_000

        fun isNoRoute(status: Int?): Boolean = status == 404 || status == 405 || status == 501

        fun isDoorGone(failure: DoorFailure): Boolean = failure is DoorFailure.Ended
    }
}
