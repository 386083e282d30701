package glass.relay.bridge.conversation

import glass.relay.bridge.feed.FeedItem

/** The cards that were tapped and are still waiting on a reply.
 *
 *  Immutable: [took], [refused] and [expire] hand back this instance when nothing changed. */
data class CardTakes(val takes: Map<String, Take> = emptyMap()) {

    /** One tapped card: when it was tapped, its feed row, the newest line at that moment and
     *  the jobs running then. */
    data class Take(
        val card: String,
        val atMs: Long,
        val item: FeedItem?,
        val lineAtTap: String?,
        val jobsAtTap: Set<String>,
    )

    /** Records a tap on [card]; a card already held keeps its first take. */
    fun took(card: String, item: FeedItem?, atMs: Long, newestLine: String?, jobs: Set<String>): CardTakes =
        if (card in takes) this else copy(takes = takes + (card to Take(card, atMs, item, newestLine, jobs)))

    /** Drops the take on [card], if there is one. */
    fun refused(card: String): CardTakes = if (card in takes) copy(takes = takes - card) else this

    /** Drops takes older than [HOLD_MS]. Returns this instance when nothing lapsed. */
    fun expire(nowMs: Long): CardTakes {
        // Strictly younger than HOLD_MS: a take at 1_000 still lives at 20_999 and lapses at
        // 21_000.
        val alive = takes.filterValues { nowMs - it.atMs < HOLD_MS }
        // Filtering only removes, so an equal size means nothing lapsed, and the same instance
        // comes back.
        return if (alive.size == takes.size) this else copy(takes = alive)
    }

    /** The takes a reply still owes, oldest first: younger than [HOLD_MS], tapped at the same
     *  newest line, and with every current job already running at the tap. */
    fun holding(newestLine: String?, jobs: Set<String>, nowMs: Long): List<Take> = takes.values
        .filter {
            // A take stops being owed once the newest line differs from the one at the tap, or
            // once a job runs that was not running then; jobs that finished since do not end it.
            nowMs - it.atMs < HOLD_MS &&
                newestLine == it.lineAtTap &&
                it.jobsAtTap.containsAll(jobs)
        }
        .sortedBy { it.atMs }

    /** Whether [card] is among the takes a reply still owes. */
    fun holds(card: String, newestLine: String?, jobs: Set<String>, nowMs: Long): Boolean =
        holding(newestLine, jobs, nowMs).any { it.card == card }

    /** Whether any take is still owed a reply. */
    fun owesReply(newestLine: String?, jobs: Set<String>, nowMs: Long): Boolean =
        holding(newestLine, jobs, nowMs).isNotEmpty()

    /** Puts the rows of owed takes that are missing from [items] back in front of them, each
     *  updated to the card's newest line when [newest] has one. */
    fun keep(
        items: List<FeedItem>,
        newestLine: String?,
        jobs: Set<String>,
        nowMs: Long,
        newest: (String) -> CardLine?,
    ): List<FeedItem> {
        val present = items.mapTo(HashSet()) { it.id }
        val yielded = holding(newestLine, jobs, nowMs).mapNotNull { take ->
            val held = take.item ?: return@mapNotNull null
            // A row the feed still has is not put in twice.
            if (held.id in present) return@mapNotNull null
            // Without a newer line the row goes back as it was when tapped.
            newest(take.card)?.let(held::with) ?: held
        }
        return if (yielded.isEmpty()) items else yielded + items
    }

    companion object {
        /** How long a take lasts, in milliseconds. */
        const val HOLD_MS = 20_000L

        /** What is shown until a real answer arrives. */
        const val WORKING_WORDS = "Working on it…"
    }
}
