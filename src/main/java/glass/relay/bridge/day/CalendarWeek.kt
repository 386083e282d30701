package glass.relay.bridge.day

import java.text.Normalizer
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * Week and day math for the calendar, always in the caller's zone.
 */
object CalendarWeek {

    /** Whether a block is a plan or a moment. */
    enum class Kind { PLAN, MOMENT }

    data class Block(
        val key: String,
        val kind: Kind,
        val title: String,
        val date: String,
        /** minutes after local midnight, half-open onto the date */
        val from: Int,
        val to: Int,
        /** the clock line: a time, a range, an open edge, or all day */
        val clock: String,
        /** the start time alone, or the clock line when the start is clipped */
        val start: String,
        /** plan cards: whether the plan has a recording; moment blocks: always false */
        val recorded: Boolean,
        /** plan cards: the moment ids this plan turned into; moment blocks: [] */
        val moments: List<String>,
        /** moment blocks: the plan that produced it (nests under it); plan cards: null */
        val within: String?,
        /** the plan uuid for plan cards, the moment uuid for moment blocks */
        val sourceID: String,
        /** the plan's or moment's color; a turned moment takes its plan's */
        val color: CalendarColor = CalendarColor.GRAY
    )

    /** A mark under a day in the week strip. */
    sealed class Dot {
        /** a plan, in its calendar's color */
        data class Plan(val color: CalendarColor) : Dot()
        /** the day has moments */
        data object Moments : Dot()
        /** the day has recording not yet heard */
        data object Unread : Dot()
    }

    /** A day's blocks: those timed on the grid and those shown as all-day. */
    data class Blocks(val timed: List<Block>, val allDay: List<Block>)

    /** A block with its lane, the lane count of its run, and whether it nests under its plan. */
    data class Laid(val block: Block, val lane: Int, val lanes: Int, val nested: Boolean)

    const val DAY_MINUTES = 24 * 60

    /**
     * Falls back to the system zone when the name gives no zone.
     */
    fun zone(name: String): ZoneId = zoneOrNull(name) ?: ZoneId.systemDefault()

    /** The wall-clock date and minute of an instant in this zone. */
    fun zoned(ms: Long, zone: ZoneId): Pair<String, Int> {
        val at = Instant.ofEpochMilli(ms).atZone(zone)
        // Zero-padded YYYY-MM-DD, so plain string comparison of dates matches calendar order, as
        // span relies on.
        val date = "%04d-%02d-%02d".format(Locale.ROOT, at.year, at.monthValue, at.dayOfMonth)
        return date to at.hour * 60 + at.minute
    }

    fun date(ms: Long, zone: ZoneId): String = zoned(ms, zone).first

    data class Span(val from: Int, val to: Int, val clippedStart: Boolean, val clippedEnd: Boolean)

    /** This item's minutes on [on], clamped to the day's bounds with the clipped edges flagged;
     *  30 minutes when it has no end; null when it starts after or ends before [on]. */
    fun span(start: Long, end: Long?, on: String, zone: ZoneId): Span? {
        val (startDate, startMin) = zoned(start, zone)
        val endAt = end?.let { zoned(it, zone) }
        val endDate = endAt?.first
        /**
         * String comparison works as a date comparison because of the fixed-width format.
         */
        if (startDate > on) return null
        if (endDate != null && endDate < on) return null
        val clippedStart = startDate < on
        val clippedEnd = endDate != null && endDate > on
        val from = if (clippedStart) 0 else startMin
        /**
         * An end on a later date runs to midnight. With no end, the span is 30 minutes, capped at
         * the day's end: a start at 1430 gives 1440.
         */
        val to = endAt?.let { (e, m) -> if (e > on) DAY_MINUTES else m } ?: (from + 30).coerceAtMost(DAY_MINUTES)
        /**
         * An end before the start on the same date becomes a zero-length span, never a negative
         * one.
         */
        return Span(from, maxOf(from, to), clippedStart, clippedEnd)
    }

    /** The start of the week containing [date], given the week's first day. Returns YYYY-MM-DD;
     *  [date] itself when it doesn't parse. */
    fun weekStart(date: String, firstDay: DayOfWeek): String {
        val d = parse(date) ?: return date
        // Days to step back to the week's first day. For a Wednesday (3) and a Sunday start (7):
        // (3 - 7 + 7) % 7 = 3.
        val back = ((d.dayOfWeek.value - firstDay.value) + 7) % 7
        return d.minusDays(back.toLong()).toString()
    }

    /** The seven days of a laid week, in order. */
    fun days(start: String): List<String> = (0..6).map { shift(start, it) }

    /** [days] away from [date], pure calendar math. */
    fun shift(date: String, days: Int): String = parse(date)?.plusDays(days.toLong())?.toString() ?: date

    /** The range heading for the visible week: "March 23 – 29, 2026" within one month and year,
     *  "March 30 – April 5, 2026" across months, day-first orders under a day-first locale, years
     *  kept whenever they differ. Built from the locale alone, zone-free: a date is a date. */
    fun title(weekStart: String, locale: Locale = Locale.getDefault()): String {
        val start = parse(weekStart) ?: return weekStart
        val end = start.plusDays(6)
        val monthFirst = MonthGrid.monthFirst(locale)
        return when {
            // The year check comes first because different years also means different months.
            start.year != end.year ->
                if (monthFirst) "${start.format(DateTimeFormatter.ofPattern("MMMM d, uuuu", locale))} – ${end.format(DateTimeFormatter.ofPattern("MMMM d, uuuu", locale))}"
                else "${start.format(DateTimeFormatter.ofPattern("d MMMM uuuu", locale))} – ${end.format(DateTimeFormatter.ofPattern("d MMMM uuuu", locale))}"
            start.month != end.month ->
                if (monthFirst) "${start.format(DateTimeFormatter.ofPattern("MMMM d", locale))} – ${end.format(DateTimeFormatter.ofPattern("MMMM d, uuuu", locale))}"
                else "${start.format(DateTimeFormatter.ofPattern("d MMMM", locale))} – ${end.format(DateTimeFormatter.ofPattern("d MMMM uuuu", locale))}"
            else ->
                if (monthFirst) "${start.format(DateTimeFormatter.ofPattern("MMMM d", locale))} – ${end.format(DateTimeFormatter.ofPattern("d, uuuu", locale))}"
                else "${start.format(DateTimeFormatter.ofPattern("d", locale))} – ${end.format(DateTimeFormatter.ofPattern("d MMMM uuuu", locale))}"
        }
    }

    /** The selection a week change lands on, carrying your place within the week: today's week
     *  selects today; any other week keeps the previous day's offset within its week. */
    fun selection(inWeek: String, today: String, previous: String): String {
        val laid = days(inWeek)
        if (today in laid) return today
        val p = parse(previous); val i = parse(inWeek)
        if (p == null || i == null) return inWeek
        // The +7 keeps the offset non-negative when previous falls before inWeek. With inWeek
        // 2026-03-23 and previous 2026-03-18: -5 % 7 = -5, then (-5 + 7) % 7 = 2, which gives
        // 2026-03-25.
        return laid[(ChronoUnit.DAYS.between(i, p).toInt() % 7 + 7) % 7]
    }

    /** A day's items mapped onto the day's grid: all-day plans and items that don't fall on [date]
     *  land among the all-day blocks rather than being dropped. */
    fun blocks(day: RecordedCalendar.Day?, date: String, zone: ZoneId, clock: DayClock, words: DayWords): Blocks {
        if (day == null) return Blocks(emptyList(), emptyList())
        val timed = mutableListOf<Block>()
        val allDay = mutableListOf<Block>()
        day.events.forEach { plan ->
            val s = span(plan.startsAt, plan.endsAt, date, zone)
            // Skip the empty tail of a plan that ended exactly at this day's midnight.
            if (!plan.allDay && s != null && s.clippedStart && s.to == 0) return@forEach
            // An all-day plan always goes among the all-day blocks, with no need for its span to
            // fall on the date.
            if (plan.allDay) allDay += planBlock(plan, date, 0, 1440, words.allDayLower, "")
            else if (s != null) {
                val (clockText, start) = clock(s, clock, words)
                timed += planBlock(plan, date, s.from, s.to, clockText, start)
            } else allDay += planBlock(plan, date, 0, 1440, "", "")
        }
        day.moments.forEach { moment ->
            val s = span(moment.startedAt, moment.endedAt, date, zone)
            if (s != null && s.clippedStart && s.to == 0) return@forEach
            if (s != null) {
                val (clockText, start) = clock(s, clock, words)
                timed += momentBlock(moment, date, s.from, s.to, clockText, start)
            } else allDay += momentBlock(moment, date, 0, 1440, "", "")
        }
        // A timed moment that a timed plan turned into nests under that plan and takes its color.
        val plans = HashMap<String, Pair<String, CalendarColor>>()
        // Only timed plans and timed moments take part. When two plans list the same moment, the
        // later plan in timed order wins.
        for (block in timed) if (block.kind == Kind.PLAN) for (m in block.moments) plans[m] = block.sourceID to block.color
        // This is the only place a block's within is set; both block builders pass null.
        val colored = timed.map { if (it.kind == Kind.MOMENT) plans[it.sourceID]?.let { (plan, color) -> it.copy(within = plan, color = color) } ?: it else it }
        return Blocks(colored, allDay)
    }

    /** A block spoken whole, viewer words: title, color, and the clock when there is one. */
    fun spoken(b: Block, words: CalendarWords): String {
        val time = if (b.clock.isEmpty()) "" else ", ${b.clock}"
        val color = words.color(b.color)
        return when (b.kind) {
            Kind.PLAN -> words.plan(b.title, color, time, b.recorded)
            Kind.MOMENT -> words.moment(b.title, color, time)
        }
    }

    /**
     * The "plan:" and "moment:" prefixes keep a plan's key and a moment's key apart when they
     * share an id.
     */
    private fun planBlock(p: RecordedCalendar.Plan, date: String, from: Int, to: Int, clockText: String, start: String) =
        Block("plan:${p.id}", Kind.PLAN, p.title, date, from, to, clockText, start, p.hasRecording, p.moments, null, p.id, p.color)

    private fun momentBlock(m: RecordedCalendar.Entry, date: String, from: Int, to: Int, clockText: String, start: String) =
        Block("moment:${m.id}", Kind.MOMENT, m.title, date, from, to, clockText, start, false, emptyList(), null, m.id, m.color)

    /** The clock line for a span, corrected at a clipped edge: a clipped start reads "until" the end,
     *  a clipped end reads "from" the start; both clipped is all day. Returns (clock, start):
     *  the start is the start's own time of day, or the clock line when the start is clipped. */
    fun clock(s: Span, clock: DayClock, words: DayWords): Pair<String, String> {
        val clockText = when {
            s.clippedStart && s.clippedEnd -> words.allDayLower
            s.clippedStart -> words.until(clock.minutes(s.to))
            s.clippedEnd -> words.from(clock.minutes(s.from))
            // A zero-length span shows a single time instead of a range.
            s.to == s.from -> clock.minutes(s.from)
            else -> range(s.from, s.to, clock)
        }
        val start = if (s.clippedStart) clockText else clock.minutes(s.from)
        return clockText to start
    }

    /** The clock's own range text from [from] to [to]. */
    fun range(from: Int, to: Int, clock: DayClock): String = clock.range(from, to)

    /** A day's dots, moments winning over unread: at most three in a week column. */
    fun dots(day: RecordedCalendar.Day?): List<Dot> {
        if (day == null) return emptyList()
        val tail: Dot? = when {
            day.moments.isNotEmpty() -> Dot.Moments
            // Unread shows only when the day has no moments, has recording and isn't cut.
            day.recorded > 0 && !day.cut -> Dot.Unread
            else -> null
        }
        // At most three dots: only two plans when a tail dot follows.
        val planDots = day.plans.take(if (tail == null) 3 else 2).map { Dot.Plan(it.color) }
        return planDots + listOfNotNull(tail)
    }

    /** Where a block's drawn strip ends: its [Block.to], or [minimumMinutes] after its start when that's later. */
    fun drawnTo(b: Block, minimumMinutes: Int): Int = maxOf(b.to, b.from + minimumMinutes)

    /** Greedy lane assignment for overlapping blocks: start order, ties by length (longest first), then
     *  input order. A block takes the first lane whose drawn end is at or before its start, or opens a new one;
     *  a run of overlapping blocks shares one lane count. Moments nested under a plan take no lane of their
     *  own and sit in their plan's lane. */
    fun lanes(blocks: List<Block>, minimumMinutes: Int): List<Laid> {
        // Start order, then longest first, then input index, so equal blocks keep a stable order
        // and a long block claims the lower lane.
        val ordered = blocks.withIndex().sortedWith(compareBy<IndexedValue<Block>> { it.value.from }.thenByDescending { it.value.to - it.value.from }.thenBy { it.index })
        val all = ordered.map { it.value }
        val turned = all.filter { it.kind == Kind.PLAN }.map { it.sourceID }.toSet()
        // A moment counts as nested only when its plan is among the blocks being laid; otherwise
        // it gets a lane of its own.
        val nested = all.filter { it.kind == Kind.MOMENT && it.within != null && it.within in turned }.map { it.key }.toSet()
        val groups = mutableListOf<Pair<MutableList<Pair<Block, Int>>, MutableList<Int>>>()
        var until = 0
        for (b in all) {
            // Nested moments take no lane here; they are laid after their plan.
            if (b.key in nested) continue
            val end = drawnTo(b, minimumMinutes)
            // A run closes only once a start reaches the furthest drawn end seen so far. Blocks at
            // 9:00–12:00, 9:30–10:00 and 11:00–11:30 share one run, so all three get the same lane
            // count.
            if (groups.isEmpty() || b.from >= until) {
                groups += mutableListOf<Pair<Block, Int>>() to mutableListOf()
                until = end
            }
            val group = groups.last()
            // Reuses the first lane whose drawn end is at or before this start and moves that
            // lane's end forward; otherwise appends a lane. Lane ends come from drawnTo, so a
            // short block still holds its lane for minimumMinutes.
            val lane = group.second.indexOfFirst { it <= b.from }.let { if (it == -1) { group.second += end; group.second.lastIndex } else { group.second[it] = end; it } }
            group.first += b to lane
            until = maxOf(until, end)
        }
        val laid = mutableListOf<Laid>()
        for ((placed, laneEnds) in groups) {
            // Every block in a run shares one width: the number of lanes the run opened.
            val lanes = laneEnds.size
            for ((b, lane) in placed) {
                laid += Laid(b, lane, lanes, false)
                // Each nested moment follows its plan directly and takes the plan's lane and the
                // run's lane count.
                if (b.kind == Kind.PLAN) all.filter { it.key in nested && it.within == b.sourceID }.forEach { laid += Laid(it, lane, lanes, true) }
            }
        }
        return laid
    }

    /** A place's short name: the piece before the first comma, or the whole name trimmed when that's empty. */
    fun shortPlace(name: String): String = name.split(",").first().trim().ifEmpty { name.trim() }

    /** A coordinate point as latitude and longitude to five decimal places. */
    fun coordinates(lat: Double, lon: Double): String = "%.5f, %.5f".format(Locale.ROOT, lat, lon)

    /** A day's places as short names in arrival order, an unnamed place as its coordinates,
     *  repeats falling away. */
    fun placeNames(day: RecordedCalendar.Day?): List<String> {
        val out = mutableListOf<String>()
        for (entry in day?.places ?: emptyList()) {
            val name = entry.place.trim()
            val short = if (name.isEmpty()) coordinates(entry.lat, entry.lon) else shortPlace(name)
            // Keeps the first arrival of each short name and drops later repeats.
            if (short !in out) out += short
        }
        return out
    }

    /** The day's places on one line, joined by middle dots. */
    fun whereLine(day: RecordedCalendar.Day?): String = placeNames(day).joinToString(" · ")

    /** The unheard length of a day that isn't cut and has recording; null otherwise. */
    fun unread(day: RecordedCalendar.Day?): RecordedDay.Length? =
        if (day == null || day.cut || day.recorded <= 0) null else RecordedDay.spell(day.recorded)

    /** A day with no events, moments, places or unheard recording. */
    fun isEmpty(day: RecordedCalendar.Day?): Boolean =
        day == null || (day.events.isEmpty() && day.moments.isEmpty() && day.places.isEmpty() && unread(day) == null)

    /** Where the open day first scrolls to: an hour before now on today; otherwise half an hour
     *  above a first start before seven, an hour above one from noon on, seven in the morning else. */
    fun scrollMinute(isToday: Boolean, now: Int, firstStart: Int? = null): Int = when {
        // Clamped at midnight: a now of 30 gives 0.
        isToday -> maxOf(0, now - 60)
        firstStart == null -> 420
        // A 6:00 start (360) scrolls to 330. A 13:00 start (780) scrolls to 720.
        firstStart < 7 * 60 -> maxOf(0, firstStart - 30)
        firstStart >= 12 * 60 -> firstStart - 60
        else -> 420
    }

    /** Whether a plan and a moment carry the same title, trimmed and case- and accent-folded:
     *  "Café" and "Cafe" match. */
    fun repeatsName(plan: Block, moment: Block): Boolean = repeatsNameNorm(plan.title) == repeatsNameNorm(moment.title)

    /**
     * NFD splits "é" into "e" plus a combining mark, and \p{Mn} strips the mark. "Café" becomes
     * "cafe".
     */
    private fun repeatsNameNorm(s: String): String =
        Normalizer.normalize(s.trim(), Normalizer.Form.NFD).replace(Regex("\\p{Mn}+"), "").lowercase()

    /**
     * Any parse failure gives null, and callers then return their input unchanged.
     */
    private fun parse(date: String): LocalDate? = try { LocalDate.parse(date) } catch (_: Exception) { null }
}
