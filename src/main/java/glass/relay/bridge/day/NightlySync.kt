package glass.relay.bridge.day

/**
 * Nightly upload of the queued day records: its schedule constants and the
 * Logs-screen line describing what one run did.
 */
object NightlySync {
    /** Unique work name. */
    const val NAME = "glass.relay.nightly-sync"

    /** Flex window of the periodic run, in hours. */
    const val FLEX_HOURS = 8L

    /** How long a run waits for the link to the box. */
    const val LINK_WAIT_MS = 60_000L

    /** Run interval, in hours. */
    const val PERIOD_HOURS = 24L

    /** What one run did — the substance of its Logs-screen line. */
    sealed class Outcome {
        data object Nothing : Outcome()
        data class NoBox(val waiting: Int) : Outcome()
        data class Busy(val waiting: Int) : Outcome()
        data class Sent(val sent: Int, val left: Int, val error: String?) : Outcome()
    }

    /** Maps the waiting count, the link state and how the queue flush fared
     *  (null when another upload held the queue) to what the run did. */
    fun outcome(waiting: Int, linked: Boolean, flush: DayRecordQueue.Flush?): Outcome =
        when {
            // The order matters. An empty queue reads as Nothing even with no link. A null flush
            // reads as Busy only once the box is linked.
            waiting == 0 -> Outcome.Nothing
            !linked -> Outcome.NoBox(waiting)
            flush == null -> Outcome.Busy(waiting)
            else -> Outcome.Sent(flush.sent, flush.remaining, flush.error)
        }

    /** The Logs-screen line for one run. */
    fun line(outcome: Outcome): String = when (outcome) {
        Outcome.Nothing -> "RelaySync: nightly — nothing waits on the phone"
        is Outcome.NoBox -> "RelaySync: nightly — ${outcome.waiting} records wait; the box could not be reached"
        is Outcome.Busy -> "RelaySync: nightly — ${outcome.waiting} records wait; another upload held the queue"
        is Outcome.Sent -> {
            // Adds the error only when the flush reported one, so a clean run ends at the count
            // left.
            val suffix = outcome.error?.let { " — $it" }.orEmpty()
            "RelaySync: nightly sent ${outcome.sent}, ${outcome.left} left$suffix"
        }
    }
}
