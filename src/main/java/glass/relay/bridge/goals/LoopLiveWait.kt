/*
 * Records a LoopLive's date and scoredAt at a start time; waiting lasts while both stay unchanged,
 * ending after the limit.
 */
package glass.relay.bridge.goals

data class LoopLiveWait(
    val since: Long,
    val seenDate: String?,
    val seenAt: Long?,
) {
    constructor(since: Long, live: LoopLive?) : this(
        since, live?.date, live?.scoredAt,
    )

    fun isWaiting(now: Long, live: LoopLive?): Boolean {
        if (now - since >= LIMIT_MS) return false
        return live?.date == seenDate && live?.scoredAt == seenAt
    }

    companion object {
        /**
         * 15 minutes, i.e. 900000 ms.
         */
        const val LIMIT_MS: Long = 15 * 60 * 1000
    }
}
