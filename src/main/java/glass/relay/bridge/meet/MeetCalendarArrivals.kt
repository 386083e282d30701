package glass.relay.bridge.meet

import kotlin.math.max
import kotlin.math.min

// Paces a burst of agenda rows onto the card as individual arrivals, so a re-sync that
// surfaces many events lands as a cascading reveal rather than one flat slab.
//
// `shown` names rows already placed on the card, `queue` the rows still waiting to be released,
// and `newest` the row most recently released.
class MeetCalendarArrivals {
    var shown: Set<String> = emptySet()
        private set
    var queue: List<String> = emptyList()
        private set
    var newest: String? = null
        private set

    // Folds in a full agenda send. Rows no longer on the agenda drop out; rows not seen before are
    // taken in start order, where a row flagged new queues for release and any other row is
    // placed on the card at once.
    fun receive(agenda: List<MeetAgendaItem>) {
        val present = agenda.map { it.id }.toSet()
        val shown = shown.intersect(present).toMutableSet()
        val queue = queue.filter { it in present }.toMutableList()
        // Captured before the loop and cleared when its row has left the agenda, which turns
        // `arranged` false.
        val newest = newest
        if (newest != null && newest !in present) this.newest = null
        // Rows with equal start times keep the agenda's own order.
        for (item in agenda.withIndex().sortedWith(
            compareBy<IndexedValue<MeetAgendaItem>> { it.value.startMs }.thenBy { it.index },
        )) {
            // A known row keeps its place, so a shown row flagged new again is not queued again.
            if (item.value.id in shown || item.value.id in queue) continue
            if (item.value.isNew) queue.add(item.value.id) else shown.add(item.value.id)
        }
        this.shown = shown
        this.queue = queue
    }

    // Puts the next queued row on the card and reports its id, or null once the queue is empty.
    fun next(): String? {
        val id = queue.firstOrNull() ?: return null
        queue = queue.drop(1)
        shown = shown + id
        newest = id
        return id
    }

    // Releases everything still queued at once.
    fun flush() {
        while (next() != null) {}
    }

    // True while the most recently released row is still on the agenda.
    val arranged: Boolean get() = newest != null

    /**
     * Every update swaps in new collections instead of mutating them, so the copy can share them
     * and neither side sees the other's later changes.
     */
    fun copy(): MeetCalendarArrivals {
        val arrivals = MeetCalendarArrivals()
        arrivals.shown = shown
        arrivals.queue = queue
        arrivals.newest = newest
        return arrivals
    }

    override fun equals(other: Any?): Boolean =
        other is MeetCalendarArrivals && other.shown == shown && other.queue == queue && other.newest == newest

    override fun hashCode(): Int = listOf(shown, queue, newest).hashCode()

    override fun toString(): String = "MeetCalendarArrivals(shown=$shown, queue=$queue, newest=$newest)"

    companion object {
        // The pause between released rows: three seconds spread over the backlog, kept between
        // 180 and 450 ms.
        fun paceMs(waiting: Int): Long =
            if (waiting <= 0) 0L else max(180, min(450, 3000 / waiting)).toLong()
    }
}
