package glass.relay.bridge.day

import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * One day of the phone, turned into the rows the day view reads top to bottom.
 *
 * Everything here is pure: no frame, no clock, no locale source. That keeps it the
 * one place the day's ordering and emptiness are decided.
 *
 * The rules it works by:
 *  - A day before or after today shows everything it has. On TODAY, items not yet
 *    reached are drawn after a [Row.Now] line that marks the present.
 *  - Items draw in time order; anything whose time is not known sinks to the end.
 *  - A calendar event carries the moments recorded during it underneath, and those
 *    moments are not drawn a second time on their own.
 */
class DayTimeline(
    val date: String,
    val zone: ZoneId,
    now: Long,
    val lens: DayLens = DayLens.ALL,
    day: RecordedDay?,
    notes: NoteList?,
    photos: List<DayPhoto>?,
    /**
     * Whether there is a record box at all. Without one, a missing day or note list
     * still counts as heard when deciding what an empty list says.
     */
    hasBox: Boolean = true,
) {
    /**
     * Dates are compared as strings. This follows the calendar only while both sides are
     * zero-padded year-month-day, the form LocalDate.parse reads in midnight().
     */
    val `when`: When = CalendarWeek.date(now, zone).let { today ->
        when {
            date < today -> When.PAST
            date > today -> When.FUTURE
            else -> When.TODAY
        }
    }

    val rows: List<Row> = run {
        // A day record for another date is ignored here and in empty, so nothing of it leaks onto
        // this date.
        val day = day?.takeIf { it.date == date }
        val items = items(date, zone, lens, day, notes, photos)
        val rows = mutableListOf<Row>()
        when (`when`) {
            When.PAST, When.FUTURE -> items.forEach { rows += Row.Of(it) }
            When.TODAY -> {
                // Untimed items count as reached, and so does an item at exactly now. Items are
                // already sorted with untimed ones last, so these draw after the timed past items
                // but above the Now line.
                items.filter { item -> item.at.let { it == null || it <= now } }.forEach { rows += Row.Of(it) }
                // Under PHOTOS there is nothing that could come, so no line for the present.
                if (lens != DayLens.PHOTOS && items.isNotEmpty()) rows += Row.Now(now)
                // Only items strictly after now go below the line.
                items.filter { item -> item.at.let { it != null && it > now } }.forEach { rows += Row.Of(it) }
            }
        }
        // What was offline goes at the top, and only in the all-feed.
        val unread = day?.recordedLength
        // Unread is added only to a non-empty list. An empty day still reaches empty, which
        // reports the unread state itself.
        if (lens == DayLens.ALL && day != null && rows.isNotEmpty() && unread != null) {
            // Index 0 puts it above everything, the Now line included.
            rows.add(0, Row.Unread(unread))
        }
        rows
    }

    /**
     * What an empty list says: only when there are no rows and the lists behind the
     * lens have been heard.
     */
    val empty: Empty? = if (rows.isEmpty() &&
        Companion.heard(lens, day?.takeIf { it.date == date }, notes, photos, hasBox)
    ) Companion.empty(lens, `when`, day?.takeIf { it.date == date }) else null

    data class Empty(val glyph: DayGlyph, val line: DayLine)

    /** Where it sits. [Now] is the present, the line the day draws itself against -
     *  not an entry of the day.
     *
     *  [Unread] is what was offline, drawn at the top and untimed. */
    sealed class Row {
        abstract val id: String
        abstract val at: Long?

        data class Now(val instant: Long) : Row() {
            // Fixed ids are enough because a list holds at most one Now and one Unread row. column
            // keys on ids, so they must stay unique.
            override val id = "now"
            override val at: Long? = instant
        }

        data class Of(val item: Item) : Row() {
            override val id = item.id
            override val at: Long? = item.at
        }

        data class Unread(val length: RecordedDay.Length) : Row() {
            override val id = "unread"
            override val at: Long? = null
        }
    }

    enum class When { PAST, TODAY, FUTURE }

    sealed class Item {
        abstract val id: String
        abstract val at: Long?

        /** Ordering among items at the same time, or both without one - lower rank first. */
        internal abstract val rank: Int

        /** A moment and the notes said during it. */
        data class OfMoment(val moment: Moment) : Item() {
            override val id = "moment:${moment.moment.id}"
            override val at: Long? = moment.moment.startedAt
            /**
             * At the same time, a plan (0) draws before a moment (1), photos (2), a note (3) and a
             * gap (4).
             */
            override val rank = 1
        }

        /** A calendar event. Present even when the box recorded nothing against it:
         *  a day you said nothing on is still a day. */
        data class OfPlan(val plan: Plan) : Item() {
            override val id = "plan:${plan.event.id}"
            // A plan clamped at its start has no honest time to sort by.
            override val at: Long? = plan.span?.takeIf { !it.clippedStart }?.let { plan.event.startsAt }
            override val rank = 0
        }

        /** One run of photos taken close together - one entry whatever the count. */
        data class OfPhotos(val run: PhotoRun) : Item() {
            override val id = run.id
            override val at: Long? = run.takenAt
            override val rank = 2
        }

        /** A note drawn on its own.
         *
         *  Its [minute] is where the day places it. The gutter shows it and the order
         *  follows it, always together. */
        data class OfNote(val note: Note, val minute: Long?) : Item() {
            override val id = "note:${note.id}"
            override val at: Long? = minute
            override val rank = 3
        }

        /** A stretch nothing could capture, as the day itself reports it. */
        data class OfGap(val span: RecordedDay.Span) : Item() {
            override val id = "gap:${span.id}"
            override val at: Long? = span.from
            override val rank = 4
        }
    }

    /** A moment as the list recorded it, the notes said during it underneath. */
    data class Moment(val moment: RecordedDay.Moment, val notes: List<Note> = emptyList()) {
        val id: String get() = moment.id
        val line: String? get() = DayTimeline.line(moment)
    }

    /** One calendar event and the moments recorded during it. */
    data class Plan(
        val event: RecordedDay.Event,
        val recorded: List<Moment>,
        /** How much of the event falls inside this day. Null for an all-day event. */
        val span: CalendarWeek.Span?,
    ) { val id: String get() = event.id }

    /** One sitting with the camera: photos taken at most [RUN_GAP_MS] apart, in the
     *  order they were taken. */
    data class PhotoRun(val photos: List<DayPhoto>) {
        val id: String get() = "photos:${photos.firstOrNull()?.id.orEmpty()}"
        /**
         * The fallback is only reached by an empty run, and runs never builds one.
         */
        val takenAt: Long get() = photos.firstOrNull()?.takenAt ?: Long.MIN_VALUE
        val stills: Int get() = photos.count { !it.isVideo }
        val videos: Int get() = photos.count { it.isVideo }
    }

    /**
     * This is rebuilt from rows on every read.
     */
    val sections: List<Section> get() {
        val out = mutableListOf<Section>()
        var part: DayPart? = null
        var bucket = mutableListOf<Row>()
        for (row in rows) {
            // Untimed rows stay in the part of the row before them.
            val at = row.at
            // An untimed row keeps the current part. The Unread row at index 0 comes before any
            // timed row, so it lands in a null-part section with the id "top".
            if (at != null) {
                val next = DayPart.of(at, zone)
                if (next != part) {
                    if (bucket.isNotEmpty()) out += Section(part, bucket)
                    bucket = mutableListOf()
                    part = next
                }
            }
            bucket += row
        }
        if (bucket.isNotEmpty()) out += Section(part, bucket)
        return out
    }

    /** Rows under the part that started them. [part] is null for the rows before the
     *  first timed one. */
    data class Section(val part: DayPart?, val rows: List<Row>) { val id: String get() = part?.name ?: "top" }

    /**
     * When an item happened, or an empty string when it has no time to show.
     */
    fun gutter(item: Item, clock: DayClock): String = when (item) {
        is Item.OfMoment -> clock.clock(item.moment.moment.startedAt, zone)
        is Item.OfPlan -> item.plan.span?.takeIf { !it.clippedStart }?.let { clock.clock(item.plan.event.startsAt, zone) } ?: ""
        is Item.OfPhotos -> clock.clock(item.run.takenAt, zone)
        is Item.OfNote -> item.minute?.let { clock.clock(it, zone) } ?: ""
        is Item.OfGap -> clock.clock(item.span.from, zone)
    }

    /**
     * The gutter column, one aligned line per row.
     *
     * A time repeated on consecutive item rows is drawn once: the rows after it are
     * of that time. Rows keep their order. The unread and now rows break the run.
     */
    fun column(clock: DayClock): Map<String, String> {
        val out = mutableMapOf<String, String>()
        var said = ""
        for (row in rows) {
            when (row) {
                is Row.Unread -> {
                    out[row.id] = ""
                    said = ""
                }
                is Row.Now -> {
                    out[row.id] = clock.clock(row.instant, zone)
                    said = ""
                }
                is Row.Of -> {
                    val g = gutter(row.item, clock)
                    // A gutter of 9:00, 9:00 and 9:05 on consecutive rows is drawn as "9:00", ""
                    // and "9:05". An untimed item sets said to "", so a repeat after it is shown
                    // again.
                    out[row.id] = if (g.isNotEmpty() && g == said) "" else g
                    // The time stands over the whole of that time, even where the
                    // repeat is hidden.
                    said = g
                }
            }
        }
        return out
    }

    /**
     * The line under an event: how the day meets it, where that is not shown in the
     * gutter, then its place.
     */
    fun subtitle(plan: Plan, clock: DayClock, words: DayWords): String? {
        val span = plan.span
        val arc = when {
            // An event clipped at both ends covers the whole day, so it reads as all day.
            span == null || (span.clippedStart && span.clippedEnd) -> words.allDay
            // Only a clipped start needs words here, because its gutter is empty. A clipped end
            // keeps its start in the gutter and gets no arc.
            span.clippedStart -> spanClock(span, clock, words)
            else -> null
        }
        val near = plan.event.location.trim()
        return when {
            arc == null -> near.ifEmpty { null }
            near.isEmpty() -> arc
            else -> words.joined(arc, near)
        }
    }

    /**
     * The event itself, opened: its hours and its place.
     */
    fun detail(plan: Plan, clock: DayClock, words: DayWords): String {
        val span = plan.span
        val arc = when {
            span == null -> words.allDay
            // An end at or before the start shows only the start.
            !span.clippedStart && !span.clippedEnd ->
                if (plan.event.endsAt > plan.event.startsAt) {
                    "${clock.clock(plan.event.startsAt, zone)} – ${clock.clock(plan.event.endsAt, zone)}"
                } else {
                    clock.clock(plan.event.startsAt, zone)
                }
            else -> spanClock(span, clock, words)
        }
        val place = plan.event.location.trim()
        return if (place.isEmpty()) arc else words.joined(arc, place)
    }

    /** A stretch nothing could capture, as words: until when, then why. */
    fun words(gap: RecordedDay.Span, clock: DayClock, words: DayWords): String {
        val until = words.notRecordedUntil(clock.clock(gap.to, zone))
        val why = gap.why.trim()
        return if (why.isEmpty()) until else words.joined(until, why)
    }

    /** The part of the day an event covers, in minutes of the day. */
    private fun spanClock(span: CalendarWeek.Span, clock: DayClock, words: DayWords): String = when {
        span.clippedStart && span.clippedEnd -> words.allDayLower
        span.clippedStart -> words.until(clock.minutes(span.to))
        span.clippedEnd -> words.from(clock.minutes(span.from))
        // A zero-length span shows one time, not "x – x".
        span.to == span.from -> clock.minutes(span.from)
        else -> "${clock.minutes(span.from)} – ${clock.minutes(span.to)}"
    }

    companion object {
        /**
         * Photos taken at most this far apart belong to one run.
         */
        const val RUN_GAP_MS = 10 * 60 * 1000L

        fun midnight(date: String, zone: ZoneId): Long = try {
            LocalDate.parse(date).atStartOfDay(zone).toInstant().toEpochMilli()
        } catch (e: Exception) {
            // An unreadable date falls back to the epoch, so an all-day or carried-over event on
            // it sorts at 0.
            0L
        }

        /** Whether an instant falls on the given date in the zone. */
        private fun itemsOn(zone: ZoneId, date: String, millis: Long) =
            CalendarWeek.date(millis, zone) == date

        /**
         * Where a note sits on the day: when it was said, if that was on the day;
         * else the start of its moment; else when it was created, if that was on the day.
         */
        private fun itemsMinute(moments: Map<String, RecordedDay.Moment>, zone: ZoneId, date: String, note: Note): Long? =
            note.saidAt?.takeIf { itemsOn(zone, date, it) }
                ?: moments[note.moment]?.startedAt
                ?: note.createdAt.takeIf { it > 0 && itemsOn(zone, date, it) }

        private fun itemsWithNotes(attached: Map<String, List<Note>>, moment: RecordedDay.Moment) =
            Moment(moment, attached[moment.id].orEmpty())

        /** Earlier wins; one without a time sinks; two with the same time are told
         *  apart by id. */
        private fun earlier(a: Long?, b: Long?, ida: String, idb: String): Int = when {
            // Equal times, or two missing ones, fall through to the ids. With the empty ids passed
            // by the final sort this gives 0, and ordering goes on to rank.
            a != null && b != null && a != b -> a.compareTo(b)
            a != null && b == null -> -1
            a == null && b != null -> 1
            else -> ida.compareTo(idb)
        }

        /**
         * The items of one day behind one lens, in time order.
         *
         * Under ALL, notes said during a moment are drawn under it, and moments
         * recorded during an event are drawn under the event.
         */
        internal fun items(
            date: String,
            zone: ZoneId,
            lens: DayLens,
            day: RecordedDay?,
            notes: NoteList?,
            photos: List<DayPhoto>?,
        ): List<Item> {
            val midnight = midnight(date, zone)
            val moments = day?.moments.orEmpty()
            val byId = LinkedHashMap<String, RecordedDay.Moment>()
            // When an id repeats, the first moment with it wins.
            for (moment in moments) byId.putIfAbsent(moment.id, moment)

            val dated = notes?.notes.orEmpty().mapNotNull { note ->
                val minute = itemsMinute(byId, zone, date, note)
                // A note is dropped only when its moment is not on this day, its own date differs,
                // and either it has a date or no minute on the day was found. A note with an empty
                // date survives if it can be placed on the day.
                if (!byId.containsKey(note.moment) && note.date != date && (note.date.isNotEmpty() || minute == null)) {
                    null
                } else {
                    note to minute
                }
            }.sortedWith(Comparator<Pair<Note, Long?>> { a, b -> earlier(a.second, b.second, a.first.id, b.first.id) })

            val all = lens == DayLens.ALL
            val attached = HashMap<String, MutableList<Note>>()
            if (all) {
                for ((note, _) in dated) {
                    // Notes are attached only under ALL. Under NOTES every note draws on its own.
                    if (byId.containsKey(note.moment)) attached.getOrPut(note.moment) { mutableListOf() }.add(note)
                }
            }

            val placed = mutableListOf<Pair<Item, Long?>>()
            if (lens == DayLens.ALL || lens == DayLens.CALENDAR) {
                val claimed = HashSet<String>()
                for (event in day?.events.orEmpty()) {
                    // An event that does not reach this date is skipped.
                    val (at, span) = place(event, date, zone, midnight) ?: continue
                    // Moment ids missing from the day are ignored. A moment listed by two events
                    // is drawn under both.
                    val recorded = event.moments.mapNotNull { byId[it] }.sortedBy { it.startedAt }
                    // A claimed moment is not drawn again on its own.
                    recorded.forEach { claimed += it.id }
                    placed += Item.OfPlan(Plan(event, recorded.map { itemsWithNotes(attached, it) }, span)) to at
                }
                if (lens == DayLens.ALL) {
                    for (moment in byId.values.sortedBy { it.startedAt }) {
                        if (moment.id !in claimed) {
                            placed += Item.OfMoment(itemsWithNotes(attached, moment)) to moment.startedAt
                        }
                    }
                    for (span in day?.gaps.orEmpty()) placed += Item.OfGap(span) to span.from
                }
            }
            if (lens == DayLens.ALL || lens == DayLens.PHOTOS) {
                for (run in runs(photos.orEmpty(), date, zone)) placed += Item.OfPhotos(run) to run.takenAt
            }
            if (lens == DayLens.ALL || lens == DayLens.NOTES) {
                for ((note, minute) in dated) {
                    // This skips notes already drawn under their moment, the counterpart of the
                    // attaching above.
                    if (all && byId.containsKey(note.moment)) continue
                    placed += Item.OfNote(note, minute) to minute
                }
            }
            return placed.sortedWith(Comparator<Pair<Item, Long?>> { a, b ->
                when {
                    // Different times decide. Equal times, both missing included, go to rank and
                    // then id.
                    a.second != b.second -> earlier(a.second, b.second, "", "")
                    a.first.rank != b.first.rank -> a.first.rank.compareTo(b.first.rank)
                    else -> a.first.id.compareTo(b.first.id)
                }
            }).map { it.first }
        }

        /**
         * What one event is worth on one day: a plan that does not reach the date is
         * no plan, and one that only ends at the very start of the day is none either.
         * Returns where it sorts and what remains drawable of it; an all-day event
         * sorts at midnight with no span.
         */
        internal fun place(
            event: RecordedDay.Event, date: String, zone: ZoneId, midnight: Long,
        ): Pair<Long, CalendarWeek.Span?>? {
            val span = CalendarWeek.span(event.startsAt, event.endsAt, date, zone) ?: return null
            // A carried-over event that ends at minute 0 of this day contributes nothing to it.
            if (span.clippedStart && span.to == 0) return null
            if (event.allDay) return midnight to null
            // A carried-over event sorts at midnight, so it leads the day.
            return (if (span.clippedStart) midnight else event.startsAt) to span
        }

        /** Photos taken on the date, in the order they were taken, grouped into runs.
         *  Photos without a time are left out. */
        internal fun runs(photos: List<DayPhoto>, date: String, zone: ZoneId): List<PhotoRun> =
            photos.filter { it.takenAt?.let { t -> CalendarWeek.date(t, zone) == date } == true }
                .sortedWith(compareBy({ it.takenAt }, { it.id }))
                .fold(mutableListOf<MutableList<DayPhoto>>()) { runs, photo ->
                    val last = runs.lastOrNull()?.lastOrNull()?.takenAt
                    // Photos at 10:00, 10:08 and 10:19 make two runs, because the gaps are 8 and
                    // 11 minutes. The gap is measured from the previous photo, so a run can last
                    // longer than ten minutes. The !! holds because the filter dropped photos
                    // without a time.
                    if (last == null || photo.takenAt!! - last > RUN_GAP_MS) runs.add(mutableListOf(photo))
                    else runs.last().add(photo)
                    runs
                }
                .map { PhotoRun(it) }

        /**
         * Whether the lists behind a lens have arrived. Without a record box, a
         * missing day or note list counts as arrived; photos always have to be there.
         */
        internal fun heard(
            lens: DayLens,
            day: RecordedDay?,
            notes: NoteList?,
            photos: List<DayPhoto>?,
            hasBox: Boolean = true,
        ) = when (lens) {
            // Photos must have arrived even when there is no record box.
            DayLens.ALL -> (day != null || !hasBox) && (notes != null || !hasBox) && photos != null
            DayLens.NOTES -> notes != null || !hasBox
            DayLens.CALENDAR -> day != null || !hasBox
            DayLens.PHOTOS -> photos != null
        }

        internal fun empty(lens: DayLens, `when`: When, day: RecordedDay?): Empty = when (lens) {
            DayLens.ALL -> when {
                // A future day reads as nothing planned, even if its record is marked unread.
                `when` == When.FUTURE -> Empty(DayGlyph.CALENDAR, DayLine.NOTHING_PLANNED)
                day?.presentation == RecordedDay.Presentation.UNREAD ->
                    Empty(DayGlyph.UNREAD, DayLine.NOT_READ_YET)
                else -> Empty(DayGlyph.DAY, DayLine.NOTHING_YET)
            }
            DayLens.PHOTOS -> Empty(DayGlyph.PHOTOS, DayLine.NO_PHOTOS)
            DayLens.NOTES -> Empty(DayGlyph.NOTES, DayLine.NO_NOTES)
            DayLens.CALENDAR -> Empty(DayGlyph.CALENDAR, DayLine.NOTHING_PLANNED)
        }

        /** The first non-blank quote of a moment, trimmed, or null. */
        fun line(moment: RecordedDay.Moment): String? =
            moment.quotes.asSequence().map { it.text.trim() }.firstOrNull { it.isNotEmpty() }

        /**
         * Reminders to show on [date]. A past day shows none. A later day shows those
         * due on it. Today shows open ones due by today, and done ones due by today
         * that were finished today.
         */
        fun due(list: ReminderList?, date: String, today: String, zone: ZoneId): List<Reminder> {
            // This is the same string comparison of dates as in `when`.
            if (list == null || date < today) return emptyList()
            fun day(millis: Long) = CalendarWeek.date(millis, zone)
            if (date > today) {
                val dueOn = { r: Reminder -> r.dueAt?.let { day(it) == date } ?: false }
                return list.open.filter(dueOn) + list.done.filter(dueOn)
            }
            val dueBy = { r: Reminder ->
                val dueAt = r.dueAt
                if (dueAt != null) {
                    // Open reminders due on an earlier day carry forward into today.
                    day(dueAt) <= today
                } else {
                    // Without a due time, a reminder belongs to today when it is dated today or
                    // was created today. A createdAt of 0 or less counts as unknown.
                    r.date == today || (r.createdAt > 0 && day(r.createdAt) == today)
                }
            }
            // A done reminder shows only on the day it was finished, so older done ones drop off.
            val doneToday = { r: Reminder -> r.doneAt?.let { day(it) == today } ?: false }
            return list.open.filter(dueBy) +
                list.done.filter { dueBy(it) && doneToday(it) }
        }

        /** "Thu 1 Jul": the day with its weekday; the date as given when it cannot be read. */
        fun heading(date: String, locale: Locale): String = try {
            // For the US this gives "Thu, Jul 1", elsewhere "Thu 1 Jul".
            LocalDate.parse(date).format(
                DateTimeFormatter.ofPattern(
                    if (locale.country == "US") "EEE, MMM d" else "EEE d MMM",
                    locale,
                ),
            )
        } catch (e: Exception) {
            // An unreadable date is shown exactly as given.
            date
        }
    }
}
