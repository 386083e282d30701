package glass.relay.bridge.work

import glass.relay.bridge.feed.FeedItem
import glass.relay.bridge.jobs.DoneOutcome
import glass.relay.bridge.jobs.jobRowID

/**
 * Pure rules the Work list and its Earlier screen share, kept off
 * Compose so they test on the plain JVM.
 */
object WorkListRules {

    /**
     * The first job this feed item belongs to, if any. Matched by id
     * (the card line's id, the card's session job-row id, or the
     * session row it opens), never by title or line text.
     */
    fun owner(item: FeedItem, jobs: List<WorkJob>): WorkJob? = jobs.firstOrNull { job ->
        val id = item.cardLine?.id
        // For each job the three id checks run in order. The first job in list order that passes
        // any of them is the owner.
        if (id != null && id == job.card) return@firstOrNull true
        val from = item.card?.from
        val session = from?.session
        // A null or empty session never matches, so such cards fall through to the opens check.
        if (from != null && !session.isNullOrEmpty() && jobRowID(session, from.computer) == job.id) {
            return@firstOrNull true
        }
        val opens = item.opens
        opens is FeedItem.Opens.Session && opens.rowID == job.id
    }

    /** The Done presentation of a completed feed item, for Earlier. */
    fun done(item: FeedItem): WorkLayout.Done {
        // An item that is not Finished still gets a Done row, with an Unknown outcome.
        val outcome = (item.status as? FeedItem.Status.Finished)?.outcome ?: DoneOutcome.Unknown
        val opensOutput = item.opensOutput
        val opens: WorkLayout.Opens = when {
            // An output link takes precedence over whatever item.opens points at.
            opensOutput != null -> WorkLayout.Opens.Output(opensOutput, null)
            item.opens is FeedItem.Opens.Done -> WorkLayout.Opens.Done((item.opens as FeedItem.Opens.Done).id)
            item.opens is FeedItem.Opens.Session -> WorkLayout.Opens.Session((item.opens as FeedItem.Opens.Session).rowID)
            else -> WorkLayout.Opens.Nothing
        }
        val result = item.line?.let { line ->
            when (line) {
                is FeedItem.Line.Said -> WorkText.Said(line.text)
                else -> WorkText.Feed(line)
            }
        }
        return WorkLayout.Done(
            item.id, item.title, result, outcome, item.atMs, opens, item.done,
        )
    }

    /** True when [ms] falls on today's date in [zone].
     * "Now" and zone are arguments, not read internally, so this stays
     * pure. */
    fun isToday(
        ms: Long,
        nowMs: Long,
        zone: java.time.ZoneId,
    ): Boolean {
        // A zero or negative timestamp counts as unset and is never today.
        if (ms <= 0L) return false
        // This compares local dates in zone, so 23:59 and 00:01 are different days even though
        // they are two minutes apart.
        return java.time.Instant.ofEpochMilli(ms).atZone(zone).toLocalDate() ==
            java.time.Instant.ofEpochMilli(nowMs).atZone(zone).toLocalDate()
    }
}
