package glass.relay.bridge.goals

/**
 * One row of the weekly teardown's per-day reads: a reading line, a day card, the start,
 * or a failed read.
 */
sealed class LoopTeardownRow {
    data class Reading(val done: Int, val total: Int) : LoopTeardownRow()
    data class Ready(val card: LoopCard) : LoopTeardownRow()
    /**
     * Start and Failed carry no data, so each is one shared instance.
     */
    data object Start : LoopTeardownRow()
    data object Failed : LoopTeardownRow()
}
