package glass.relay.bridge.meet

import glass.relay.bridge.day.DayClock
import glass.relay.bridge.day.DayLens
import glass.relay.bridge.day.DayPhoto
import glass.relay.bridge.day.DayTimeline
import glass.relay.bridge.day.NoteList
import glass.relay.bridge.day.RecordedDay
import java.time.ZoneId
import kotlin.math.max
import kotlin.math.min

/**
 * A landing photo plus the visible day rows around it.
 *
 * Rows come from DayTimeline, with unread markers and gap rows left
 * out. A row may appear in both [before] and [after]; [Line.id] is the
 * row's id.
 */
data class DayGlimpse(
    /** The landing photo's id. */
    val landing: String,
    /** The rows around the landing photo, with that photo removed from its run. */
    val before: List<Line>,
    /** The same rows as they are, landing photo included. */
    val after: List<Line>,
) {
    data class Line(val id: String, val row: DayTimeline.Row, val clock: String)

    /** The lines to show before or after the landing. */
    fun lines(landed: Boolean): List<Line> = if (landed) after else before

    companion object {
        /** Rows kept above the landing row. */
        const val ABOVE = 2

        /** Rows kept below the landing row. */
        const val BELOW = 1

        /**
         * Build a glimpse for [landing] inside the recorded day [date],
         * wall-clocking in [zone]. Null when no visible row holds a
         * photo with the landing id.
         */
        fun of(
            date: String,
            zone: ZoneId,
            now: Long,
            day: RecordedDay?,
            notes: NoteList?,
            photos: List<DayPhoto>,
            landing: String,
            clock: DayClock,
        ): DayGlimpse? {
            val timeline = DayTimeline(date, zone, now, DayLens.ALL, day, notes, photos)
            val rows =
                timeline.rows.filter { row ->
                    when (row) {
                        // Unread markers and gaps are not part of the glimpse.
                        is DayTimeline.Row.Unread -> false
                        is DayTimeline.Row.Of -> row.item !is DayTimeline.Item.OfGap
                        is DayTimeline.Row.Now -> true
                    }
                }
            // Only the first row holding the landing id anchors the window, even if later rows
            // also hold it.
            val anchor = rows.indexOfFirst { holds(it, landing) }
            if (anchor < 0) return null

            // The window is clamped at both ends. With 5 rows and the anchor at 1, start is 0 and
            // end is 2, giving 3 rows.
            val start = max(0, anchor - ABOVE)
            val end = min(rows.size - 1, anchor + BELOW)
            // The copy keeps the glimpse from holding a live view into the filtered list.
            val window = rows.subList(start, end + 1).toList()

            // The landing photo is taken out of its run.
            val pruned =
                window.map { row ->
                    val run = ((row as? DayTimeline.Row.Of)?.item as? DayTimeline.Item.OfPhotos)?.run
                    // A row pairs with itself when its run lacks the landing photo, so only the
                    // landing's run is rebuilt.
                    if (run == null || run.photos.none { it.id == landing }) {
                        row to row
                    } else {
                        val kept = run.photos.filter { it.id != landing }
                        val replacement =
                            if (kept.isEmpty()) {
                                null
                            } else {
                                DayTimeline.Row.Of(DayTimeline.Item.OfPhotos(DayTimeline.PhotoRun(kept)))
                            }
                        // The original row stays as the key, so a rebuilt run keeps the original
                        // id in [before].
                        row to replacement
                    }
                }
                    .mapNotNull { (original, replacement) ->
                        // A run holding only the landing photo drops its row.
                        replacement?.let { original to it }
                    }

            // Clocks are computed per list so the gutter follows the
            // rows actually shown.
            val beforeClocks = clocks(pruned.map { it.second }, timeline, clock)
            // These clocks come from the unpruned window, so they can differ from the before
            // clocks when a run was dropped.
            val afterClocks = clocks(window, timeline, clock)

            return DayGlimpse(
                landing = landing,
                before =
                    pruned.mapIndexed { i, (key, row) ->
                        Line(key.id, row, beforeClocks[i])
                    },
                after = window.mapIndexed { i, row -> Line(row.id, row, afterClocks[i]) },
            )
        }

        private fun holds(row: DayTimeline.Row, id: String): Boolean {
            val of = row as? DayTimeline.Row.Of ?: return false
            val run = (of.item as? DayTimeline.Item.OfPhotos)?.run ?: return false
            return run.photos.any { it.id == id }
        }

        /**
         * Gutter clocks for a row sequence: a row's clock is blanked
         * when it equals the previous row's gutter, and Now rows show
         * their own instant.
         */
        internal fun clocks(rows: List<DayTimeline.Row>, t: DayTimeline, clock: DayClock): List<String> {
            val out = ArrayList<String>(rows.size)
            // Starting empty means the first row's clock always shows.
            var previous = ""
            for (row in rows) {
                val (gate, stamp) =
                    when (row) {
                        is DayTimeline.Row.Unread -> "" to ""
                        is DayTimeline.Row.Now -> "" to clock.clock(row.instant, t.zone)
                        is DayTimeline.Row.Of -> {
                            val g = t.gutter(row.item, clock)
                            // An empty gutter is never treated as a repeat, so blanking only hides
                            // a clock that actually repeats.
                            g to (if (g.isNotEmpty() && g == previous) "" else g)
                        }
                    }
                out += stamp
                // Now and Unread rows reset the gate to empty, so the row after them always shows
                // its clock.
                previous = gate
            }
            return out
        }
    }
}
