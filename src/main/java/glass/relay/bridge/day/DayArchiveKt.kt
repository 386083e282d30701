/*
 * Finds which entry of a recorded day's timeline a clicked moment belongs to, first by moment id,
 * then by the time clicked.
 */
@file:JvmName("DayArchiveKt")

package glass.relay.bridge.day

/** Which of THIS day's entries covers the moment clicked. */
fun RecordedDay.entryID(moment: String?, at: Long?): String? {
    for (entry in timeline) {
        // A null or empty moment can match no id, so the id pass is skipped.
        if (moment.isNullOrEmpty()) break
        when (entry) {
            is RecordedDay.Entry.Recorded -> if (entry.moment.id == moment) return entry.id
            is RecordedDay.Entry.Planned -> if (entry.recorded.any { it.id == moment }) return entry.id
        }
    }
    if (at != null) {
        var leading: String? = null
        for (entry in timeline) {
            when (entry) {
                is RecordedDay.Entry.Recorded -> {
                    // Spans are half-open: for a moment from 10 to 20, an at of 20 is not covered.
                    if (entry.moment.startedAt <= at && at < entry.moment.endedAt) return entry.id
                }
                is RecordedDay.Entry.Planned -> {
                    if (entry.event.startsAt <= at && at < entry.event.endsAt) return entry.id
                }
            }
            // Keeps the last entry, in timeline order, that started by at, as the fallback when no
            // span covers at.
            if (entry.startsAt <= at) leading = entry.id
        }
        // When no entry started by at, the first entry is used; an empty timeline gives null.
        return leading ?: timeline.firstOrNull()?.id
    }
    return null
}
