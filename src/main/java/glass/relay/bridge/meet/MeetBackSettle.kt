/*
 * Reports whether a back action happened less than two seconds ago. A missing or future timestamp
 * counts as settled.
 */
package glass.relay.bridge.meet

object MeetBackSettle {

    const val SETTLE_MS = 2_000L

    fun busy(lastBackAtMs: Long?, nowMs: Long): Boolean {
        val last = lastBackAtMs ?: return false
        if (nowMs < last) return false
        return nowMs - last < SETTLE_MS
    }
}
