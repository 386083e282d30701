package glass.relay.bridge.day

import java.time.ZoneId

import org.json.JSONObject

/**
 * The recorded timeline the calendar browses: for each day between [from] and [to],
 * its recorded [Day.moments], its [Day.events] and the [Day.places] visited.
 */
public data class RecordedCalendar(
    val from: String,
    val to: String,
    /** The host's timezone, used to render clocks; empty when the payload doesn't carry one. */
    val timezone: String = "",
    val days: List<Day> = emptyList(),
) {
    public data class Day(
        val date: String,
        val cut: Boolean = false,
        val recorded: Double = 0.0,
        val moments: List<Entry> = emptyList(),
        val events: List<Plan> = emptyList(),
        /** Places visited that day. */
        val places: List<Place> = emptyList(),
    ) {
        /** What a day's cell shows: moments first, then an unread recording, then plans,
         *  then a cut day. */
        public val mark: Mark
            get() = when {
                // Moments outrank everything, including cut. A cut day with three moments shows
                // Moments(3).
                moments.isNotEmpty() -> Mark.Moments(moments.size)
                // A recording counts as unread only on a day that isn't cut. A day with recorded
                // 12.0, no moments and two events shows Unread rather than Planned(2). The same
                // day with cut set shows Planned(2).
                recorded > 0.0 && !cut -> Mark.Unread
                events.isNotEmpty() -> Mark.Planned(events.size)
                // A cut day with nothing else shows Empty rather than Nothing. Neither one opens,
                // so the difference only changes how the cell looks.
                cut -> Mark.Empty
                else -> Mark.Nothing
            }

        /** The day's moments by start time. */
        public val ordered: List<Entry> get() = moments.sortedBy { it.startedAt }

        /** The day's events by start time. */
        public val plans: List<Plan> get() = events.sortedBy { it.startsAt }
    }

    /** A recorded entry as the day view lists it. */
    public data class Entry(
        val id: String,
        val startedAt: Long,
        val endedAt: Long,
        val kind: RecordedDay.Kind,
        val title: String,
        val commitments: Int = 0,
        /** The host's color for the kind; defaults to GRAY. */
        val color: CalendarColor = CalendarColor.GRAY,
    )

    /** A calendar event as the day view lists it. */
    public data class Plan(
        val id: String,
        val startsAt: Long,
        val endsAt: Long,
        val allDay: Boolean = false,
        val title: String,
        val recorded: Boolean = false,
        val moments: List<String> = emptyList(),
        /** The host's color for the event; defaults to GRAY. */
        val color: CalendarColor = CalendarColor.GRAY,
    ) {
        /** Whether the event was recorded or has moments attached. */
        public val hasRecording: Boolean get() = recorded || moments.isNotEmpty()
    }

    /** A place visited that day; [place] is blank when no name was given. */
    public data class Place(
        val id: String,
        val arrivedAt: Long,
        /** Null when no departure was recorded. */
        val departedAt: Long? = null,
        val lat: Double,
        val lon: Double,
        val accuracyM: Double = 0.0,
        val place: String = "",
    )

    /** What a day's cell shows. */
    public sealed class Mark {
        /**
         * Nothing is the result for a date with no recorded day, and for a day that has no
         * moments, recording, events or cut flag.
         */
        public data object Nothing : Mark()
        public data object Empty : Mark()
        public data object Unread : Mark()
        /**
         * The count is the number of events on the day, not the number that were recorded.
         */
        public data class Planned(val count: Int) : Mark()
        public data class Moments(val count: Int) : Mark()

        /** True for an unread recording, moments or plans. */
        public val opens: Boolean get() = this is Unread || this is Moments || this is Planned
    }

    /** The day with this [date], or null if there is none. */
    public fun day(date: String): Day? = days.firstOrNull { it.date == date }

    /** What this day's cell shows; a date without a day shows nothing. */
    public fun mark(date: String): Mark = day(date)?.mark ?: Mark.Nothing

    /** The host's timezone. */
    private val zone: ZoneId get() = CalendarWeek.zone(timezone)

    /** The clock range of a moment, in the host's timezone. */
    public fun clock(entry: Entry, clock: DayClock): String = range(entry.startedAt, entry.endedAt, clock)

    /** The clock range of an event in the host's timezone, or the all-day word from
     *  [words] for an all-day event. */
    public fun clock(plan: Plan, clock: DayClock, words: DayWords): String =
        if (plan.allDay) words.allDayLower else range(plan.startsAt, plan.endsAt, clock)

    /**
     * The result is two clock strings joined by an en dash with a space on each side. Both times
     * are rendered in the host's timezone, not the device's.
     */
    private fun range(from: Long, to: Long, clock: DayClock): String {
        // The zone getter resolves the timezone on every access. Reading it once here makes both
        // ends of the range use the same zone.
        val zone = zone
        return "${clock.clock(from, zone)} – ${clock.clock(to, zone)}"
    }

    public companion object {
        public const val REQUEST: String = "calendar.request"
        public const val STATE: String = "calendar.state"

        /** A request for the days between [from] and [to]. */
        public fun request(from: String, to: String): JSONObject = JSONObject()
            .put("from", from)
            .put("to", to)

        /** Null when the payload can't be read. */
        public fun decode(payload: Any?): RecordedCalendar? = try {
            // A payload that isn't a JSONObject throws here, so it ends in the same null as any
            // other failure.
            val obj = payload as? JSONObject ?: throw Unreadable("payload")
            RecordedCalendar(
                from = obj.text("from") ?: "",
                to = obj.text("to") ?: "",
                timezone = obj.text("timezone") ?: "",
                days = obj.list("days") { day ->
                    Day(
                        date = day.need("date"),
                        cut = day.flag("cut") ?: false,
                        recorded = day.number("recorded") ?: 0.0,
                        moments = day.list("moments") { m ->
                            Entry(
                                id = m.need("id"),
                                startedAt = m.instant("startedAt"),
                                endedAt = m.instant("endedAt"),
                                kind = RecordedDay.Kind.of(m.text("kind")),
                                title = m.need("title"),
                                commitments = m.number("commitments")?.toInt() ?: 0,
                                color = CalendarColor.named(m.text("color")),
                            )
                        },
                        events = day.list("events") { p ->
                            Plan(
                                id = p.need("id"),
                                startsAt = p.instant("startsAt"),
                                endsAt = p.instant("endsAt"),
                                allDay = p.flag("allDay") ?: false,
                                title = p.need("title"),
                                recorded = p.flag("recorded") ?: false,
                                moments = p.strings("moments"),
                                color = CalendarColor.named(p.text("color")),
                            )
                        },
                        places = day.list("places") { p ->
                            Place(
                                id = p.need("id"),
                                arrivedAt = p.instant("arrivedAt"),
                                departedAt = p.instantOrNull("departedAt"),
                                lat = p.number("lat") ?: 0.0,
                                lon = p.number("lon") ?: 0.0,
                                accuracyM = p.number("accuracyM") ?: 0.0,
                                place = p.text("place") ?: "",
                            )
                        },
                    )
                },
            )
        } catch (e: Exception) {
            // Any exception while building any day, entry, event or place discards the whole
            // calendar. One bad entry is never dropped on its own, and no partial calendar is
            // returned.
            null
        }
    }
}
