package glass.relay.bridge.meet

import glass.relay.bridge.day.CalendarColor
import glass.relay.bridge.day.CalendarWeek
import java.time.ZoneId
import kotlin.math.ceil
import kotlin.math.floor

/**
 * What the week view has to paint, worked out once.
 *
 * Timed items are laid out per day in the hour grid; all-day items become [bars]
 * stretched across the days they cover.
 */
data class MeetWeek(
    val days: List<Day>,
    /** The all-day items, across the days the window has. */
    val bars: List<Bar>,
    /** Rows [bars] needs to be painted without one covering another. */
    val barRows: Int,
    /** First hour painted. */
    val fromHour: Int,
    /** One past the last hour painted. */
    val toHour: Int,
    /** Which column is today, if it is in the window. */
    val todayColumn: Int?,
    /** Minutes since midnight, when today is in the window. */
    val nowMinute: Int?
) {

    val hours: Int get() = toHour - fromHour

    /** Every placement of the item with this id, timed or block, across the week. */
    fun placed(id: String): List<Placed> =
        days.flatMap { it.timed + it.bands }.filter { it.item.id == id }

    data class Day(
        val date: String,
        val column: Int,
        val isToday: Boolean,
        /** Placements of the items that are not blocks. */
        val timed: List<Placed>,
        /** Placements of the block items. */
        val bands: List<Placed>
    )

    /** An all-day item, drawn from column [first] to column [last] on [row]. */
    data class Bar(
        val item: MeetAgendaItem,
        val first: Int,
        val last: Int,
        val row: Int
    ) {
        val id: String get() = item.id
    }

    /** One item on one day, `from` to `to` in minutes since midnight, in `lane` of `lanes`. */
    data class Placed(
        val item: MeetAgendaItem,
        val date: String,
        val from: Int,
        val to: Int,
        val lane: Int,
        val lanes: Int,
        /** The item started before this day's span. */
        val clippedStart: Boolean,
        /** The item continues past this day's span. */
        val clippedEnd: Boolean
    ) {
        /**
         * The date is appended so each day of a multi-day item gets its own id.
         */
        val id: String get() = "${item.id}@$date"
    }

    companion object {

        /** Where the painted grid starts, when everything on it sits inside it. */
        const val WORKING_FROM = 8
        /** Where it ends, the same way. */
        const val WORKING_TO = 18

        /**
         * `shown` holds the item ids to put on screen; `null` shows every item.
         * The hour range is worked out from every timed item, shown or not.
         */
        fun of(
            agenda: List<MeetAgendaItem>,
            weekStartMs: Long?,
            nowMs: Long,
            zone: ZoneId,
            shown: Set<String>? = null,
            minimumMinutes: Int = 30
        ): MeetWeek {
            val today = CalendarWeek.zoned(nowMs, zone)
            val weekStart = weekStartMs
                ?.let { CalendarWeek.zoned(it, zone).first }
                ?: today.first
            val days = CalendarWeek.days(weekStart)
            // Null when today is outside the window, which also nulls nowMinute.
            val todayColumn = days.indexOf(today.first).takeIf { it >= 0 }
            val todayMinute = today.second

            val bands = mutableListOf<MeetAgendaItem>()
            val timed = mutableListOf<Triple<MeetAgendaItem, String, CalendarWeek.Span>>()

            agenda.forEach { item ->
                if (isAllDay(item, zone)) {
                    // All-day items never enter timed, so they never widen the hour range.
                    bands += item
                    return@forEach
                }
                days.forEach { date ->
                    val span = CalendarWeek.span(item.startMs, item.endMs, date, zone) ?: return@forEach
                    // Skip the empty tail of an item that ended exactly at this day's midnight.
                    if (span.clippedStart && span.to == 0) return@forEach
                    timed += Triple(item, date, span)
                }
            }

            // The working day, widened to whatever the timed items need.
            var from = WORKING_FROM * 60
            var to = WORKING_TO * 60
            timed.forEach { (_, _, span) ->
                from = minOf(from, span.from)
                // A short item counts as at least minimumMinutes long. With the default 30, an
                // item from 17:50 to 18:00 pushes the end to 18:20, so toHour becomes 19.
                to = maxOf(to, maxOf(span.to, span.from + minimumMinutes))
            }
            // Keep half an hour either side of now in view.
            if (todayColumn != null) {
                // This can go below zero just after midnight, or past 1440 late in the evening.
                // The coercions below clamp the range to 0–24.
                from = minOf(from, todayMinute - 30)
                to = maxOf(to, todayMinute + 30)
            }
            val fromHour = floor(from / 60.0).toInt().coerceAtLeast(0)
            // For example, from = 450 (07:30) gives fromHour 7, and to = 1085 gives toHour 19.
            val toHour = ceil(to / 60.0).toInt().coerceAtMost(24)

            // Filtering happens after the hour range is set, so hiding items never changes the
            // grid's height.
            val kept = timed.filter { shown == null || it.first.id in shown }

            val dayCards = days.mapIndexed { column, date ->
                val onDay = kept.filter { it.second == date }
                Day(
                    date = date,
                    column = column,
                    isToday = todayColumn != null && column == todayColumn,
                    timed = laid(onDay.filter { it.first.kind != MeetAgendaItem.Kind.BLOCK }, date, minimumMinutes),
                    bands = laid(onDay.filter { it.first.kind == MeetAgendaItem.Kind.BLOCK }, date, minimumMinutes)
                )
            }

            val shownBands = bands.filter { shown == null || it.id in shown }
            val (barsFlat, barRows) = barsOf(shownBands, days, zone)

            // toHour is raised to at least fromHour + 1, so hours is never below one.
            return MeetWeek(
                days = dayCards,
                bars = barsFlat,
                barRows = barRows,
                fromHour = fromHour,
                toHour = maxOf(toHour, fromHour + 1),
                todayColumn = todayColumn,
                nowMinute = if (todayColumn == null) null else todayMinute
            )
        }

        /** Marked all-day, at least 24 hours long, or running from one midnight to a later one. */
        fun isAllDay(item: MeetAgendaItem, zone: ZoneId): Boolean {
            if (item.allDay) return true
            val end = item.endMs ?: return false
            // This measures elapsed time, so a 23-hour midnight-to-midnight day is caught by the
            // check below instead.
            if (end - item.startMs >= 24 * 60 * 60 * 1000L) return true
            val start = CalendarWeek.zoned(item.startMs, zone)
            val stop = CalendarWeek.zoned(end, zone)
            return start.second == 0 && stop.second == 0 && stop.first > start.first
        }

        /**
         * The first and last dates an item covers. An end exactly at midnight closes
         * on the day before.
         */
        fun dates(item: MeetAgendaItem, zone: ZoneId): Pair<String, String> {
            val opens = CalendarWeek.zoned(item.startMs, zone).first
            val end = item.endMs ?: return opens to opens
            val whole = CalendarWeek.zoned(end, zone)
            // An end at exactly midnight belongs to the day before, so an item from Monday 00:00
            // to Wednesday 00:00 closes on Tuesday. The later maxOf keeps a close before the open
            // from turning into an empty range.
            val closes = if (whole.second == 0 && whole.first > opens) CalendarWeek.shift(whole.first, -1) else whole.first
            return opens to maxOf(opens, closes)
        }

        /** Bars for the items that fall in [dates], each on the first free row, and the row count. */
        internal fun barsOf(
            items: List<MeetAgendaItem>,
            dates: List<String>,
            zone: ZoneId
        ): Pair<List<Bar>, Int> {
            val first = dates.firstOrNull() ?: return emptyList<Bar>() to 0
            val last = dates.last()
            val ranges = mutableListOf<Triple<MeetAgendaItem, Int, Int>>()
            items.forEach { item ->
                val (opens, closes) = Companion.dates(item, zone)
                // Dates are compared as strings, so this relies on the date text sorting in
                // calendar order.
                if (closes < first || opens > last) return@forEach
                // Bars that start before the window are drawn from column 0, and bars that end
                // after it run to the last column.
                val from = dates.indexOf(maxOf(opens, first)).takeIf { it >= 0 } ?: 0
                val to = dates.indexOf(minOf(closes, last))
                ranges += Triple(item, from, if (to >= 0) to else dates.size - 1)
            }
            // Earliest first, then widest, then by start time and id.
            val order = ranges.sortedWith(
                compareBy<Triple<MeetAgendaItem, Int, Int>> { it.second }
                    .thenByDescending { it.third - it.second }
                    .thenBy { it.first.startMs }
                    .thenBy { it.first.id }
            )
            // Each row holds the last column its latest bar covers; a bar takes the
            // first row that ends before it starts.
            val rows = mutableListOf<Int>()
            val out = order.map { (item, from, to) ->
                val free = rows.indexOfFirst { it < from }
                // A row is free only when its last covered column is strictly before this bar's
                // first. Bars on columns 0–2 and 2–4 take two rows, while 0–2 and 3–4 share row 0.
                if (free < 0) { rows += to; Bar(item, from, to, rows.lastIndex) }
                else { rows[free] = to; Bar(item, from, to, free) }
            }
            return out to rows.size
        }

        /**
         * Lays one day out through [CalendarWeek.lanes], overlapping items side by side,
         * and maps each lane back to its item by source id.
         */
        internal fun laid(
            items: List<Triple<MeetAgendaItem, String, CalendarWeek.Span>>,
            date: String,
            minimumMinutes: Int
        ): List<Placed> {
            val itemsById = LinkedHashMap<String, Triple<MeetAgendaItem, String, CalendarWeek.Span>>()
            // When an id appears twice on one day, only the first entry is kept, and every lane
            // with that id maps back to it.
            items.forEach { itemsById.putIfAbsent(it.first.id, it) }
            val blocks = items.map { (item, _, span) ->
                CalendarWeek.Block(
                    "agenda:" + item.id + "@" + date,
                    CalendarWeek.Kind.PLAN,
                    item.title,
                    date,
                    span.from,
                    span.to,
                    "", "",
                    true,
                    emptyList(),
                    null,
                    item.id,
                    item.color ?: CalendarColor.GRAY
                )
            }
            return CalendarWeek.lanes(blocks, minimumMinutes).mapNotNull { laid ->
                val source = itemsById[laid.block.sourceID] ?: return@mapNotNull null
                Placed(
                    item = source.first, date = date,
                    from = source.third.from, to = source.third.to,
                    lane = laid.lane, lanes = laid.lanes,
                    clippedStart = source.third.clippedStart, clippedEnd = source.third.clippedEnd
                )
            }
        }
    }
}
