package glass.relay.bridge.day

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlin.math.max
import org.json.JSONObject

/**
 * One recorded day, decoded from a bridge `day.state`.
 *
 * A day is the bridge's work read back: its moments, what is owed, the
 * model the reading ran on, and what could not be read yet.
 */
data class RecordedDay(
    /** The calendar day the body is for, `YYYY-MM-DD`. */
    val date: String,
    /** The day's timezone. */
    val timezone: String = "",
    /** True once the day has been cut — the day is finished, not in progress. */
    val cut: Boolean = false,
    /** The day's recorded moments, in the bridge's own order. */
    val moments: List<Moment> = emptyList(),
    /** Intervals the bridge could not read — each carries its own reason. */
    val gaps: List<Span> = emptyList(),
    /** Time with no read yet — "not read yet", not a hole. */
    val unaccounted: List<Span> = emptyList(),
    /** Proposals offered for the day. */
    val proposals: List<Proposal> = emptyList(),
    /** The model the reading ran on. */
    val cutModel: String = "",
    /** Seconds of the day that were recorded. */
    val recorded: Double = 0.0,
    /** What is planned: scheduled events. */
    val events: List<Event> = emptyList(),
) {
    /** What a first look at this day renders: the free lines, or the moments. */
    val presentation: Presentation
        get() = when {
            // The order of these checks decides the result. Any moment wins, even on a cut day. A
            // cut day with no moments is EMPTY whatever its gaps. Only an uncut day with no gaps
            // and nothing recorded is NOTHING_CAPTURED. `!(recorded > 0.0)` also counts a NaN or
            // negative `recorded` as nothing recorded.
            moments.isNotEmpty() -> Presentation.MOMENTS
            cut -> Presentation.EMPTY
            gaps.isEmpty() && !(recorded > 0.0) -> Presentation.NOTHING_CAPTURED
            else -> Presentation.UNREAD
        }

    /** How much of the day was recorded, worn down to a spoken length. */
    val recordedLength: Length? get() = if (cut || recorded <= 0.0) null else spell(recorded)

    /** The line an empty body carries. */
    val emptyLine: DayLine?
        get() = when (presentation) {
            Presentation.MOMENTS -> null
            Presentation.UNREAD -> DayLine.NOT_READ_YET
            // EMPTY and NOTHING_CAPTURED show the same line, so they differ only to callers that
            // read `presentation` itself.
            Presentation.EMPTY, Presentation.NOTHING_CAPTURED -> DayLine.NOTHING_YET
        }

    /** The bridge writes moments in order; we draw them by when they happened. */
    val ordered: List<Moment> get() = moments.sortedBy { it.startedAt }

    /**
     * The day as one list to draw: what was planned and what was recorded,
     * woven by time.
     *
     * Each recorded moment that a planned event names JOINS that event's entry
     * as its evidence rather than drawing a second time. A recorded moment with
     * no planned block of its own draws as its own entry.
     */
    val timeline: List<Entry>
        get() {
            // The first moment with a given id wins.
            val momentById = LinkedHashMap<String, Moment>()
            // Duplicate ids keep the first moment in bridge order, so an event naming that id
            // always gets that one.
            for (moment in moments) momentById.putIfAbsent(moment.id, moment)
            val placed = HashSet<String>()
            // A moment named by two events joins both as evidence. An id that matches no moment is
            // dropped silently.
            val planned = events.map { event ->
                // The evidence is the bridge's own link, not the clock:
                // a block "contains" exactly the moments it names, so two
                // overlapping meetings never take each other's conversation.
                val evidence = event.moments.mapNotNull { momentById[it] }.sortedBy { it.startedAt }
                evidence.forEach { placed.add(it.id) }
                Entry.Planned(event, evidence)
            }
            // Only moments that no event claimed are drawn on their own, so each moment is drawn
            // once or under its event(s).
            val unplanned = ordered.filter { it.id !in placed }.map { Entry.Recorded(it) }
            // Ties on start time put a planned block before a recorded moment (rank 0 before 1),
            // then fall back to id so the order stays stable between renders.
            return (planned + unplanned).sortedWith(compareBy<Entry>({ it.startsAt }, { it.order }, { it.id }))
        }

    /** True when the day has anything to draw on the timeline: moments or planned events. */
    val drawsTimeline: Boolean get() = moments.isNotEmpty() || events.isNotEmpty()

    /** One entry of the timeline: a recorded moment, or a planned block with the
    * work that happened inside it. */
    sealed class Entry {
        /** Stable across renders; distinct per drawn block. */
        abstract val id: String
        /** Where it sorts on the strip: by when it happened. */
        abstract val startsAt: Long
        /** Tie-break at equal time: a block holds what happened inside it. */
        protected abstract val rank: Int
        // `rank` is protected, so the comparator in the enclosing class reads it through this.
        internal val order: Int get() = rank

        /** A planned block with the moments that landed inside it. */
        data class Planned(val event: Event, val recorded: List<Moment>) : Entry() {
            /**
             * The prefixes keep a plan and a moment that share a raw id from colliding as entry
             * ids.
             */
            override val id: String get() = "plan-${event.id}"
            override val startsAt: Long get() = event.startsAt
            override val rank: Int get() = 0
        }
        /** A recorded moment no planned block contains. */
        data class Recorded(val moment: Moment) : Entry() {
            override val id: String get() = "moment-${moment.id}"
            override val startsAt: Long get() = moment.startedAt
            override val rank: Int get() = 1
        }
    }

    /** A span of the day the bridge worked — met, conversed, focused, in transit. */
    data class Moment(
        val id: String,
        val startedAt: Long,
        val endedAt: Long,
        val kind: Kind,
        val title: String,
        val summary: String = "",
        val confidence: Confidence = Confidence.MEDIUM,
        val notes: List<String> = emptyList(),
        val quotes: List<Quote> = emptyList(),
        val commitments: List<Commitment> = emptyList(),
        val photos: List<String> = emptyList(),
        /** Display color; [CalendarColor.GRAY] by default. */
        val color: CalendarColor = CalendarColor.GRAY,
    ) {
        /**
         * An end before the start gives 0, never a negative duration.
         */
        val durationMs: Long get() = max(0L, endedAt - startedAt)
    }

    /**
     * The id depends only on the bounds, so two spans with equal `from` and `to` share an id.
     */
    data class Span(val from: Long, val to: Long, val why: String = "") {
        /** Stable across renders. */
        val id: String get() = "$from-$to"
        val durationMs: Long get() = max(0L, to - from)
    }

    /**
     * Quotes with the same time and text share an id.
     */
    data class Quote(val at: Long, val text: String) { val id: String get() = "$at-$text" }

    /** A planned item the day knows about. */
    data class Event(
        val id: String,
        val startsAt: Long,
        val endsAt: Long,
        val allDay: Boolean = false,
        val title: String,
        val notes: String = "",
        val location: String = "",
        val by: String = "",
        val moments: List<String> = emptyList(),
        val repeats: String = "",
        val series: String = "",
        /** Display color; [CalendarColor.GRAY] by default. */
        val color: CalendarColor = CalendarColor.GRAY,
    ) {
        val durationMs: Long get() = max(0L, endsAt - startsAt)
    }

    data class Commitment(val text: String, val owner: Owner = Owner.WEARER) {
        val id: String get() = "${owner.wire}-$text"
        enum class Owner(val wire: String) {
            WEARER("wearer"), OTHER("other");
            /**
             * An unknown or missing owner falls back to WEARER.
             */
            companion object { fun of(raw: String?): Owner = entries.firstOrNull { it.wire == raw } ?: WEARER }
        }
    }

    /** Something offered for the day — a task, reminder, question, or habit. */
    data class Proposal(
        val id: String,
        val kind: Kind,
        val text: String,
        /** The reason given (`because` on the wire). */
        val because: String = "",
        /** Empty when the wire carried no date. */
        val date: String = "",
    ) {
        enum class Kind(val wire: String) {
            TASK("task"), REMINDER("reminder"), QUESTION("question"), HABIT("habit"), OTHER("other");
            /**
             * An unknown proposal kind falls back to OTHER, so a new wire value still decodes.
             */
            companion object { fun of(raw: String?): Kind = entries.firstOrNull { it.wire == raw } ?: OTHER }
        }
    }

    enum class Kind(val wire: String) {
        MEETING("meeting"),
        CONVERSATION("conversation"),
        FOCUS("focus"),
        TRANSIT("transit"),
        ERRAND("errand"),
        MEAL("meal"),
        IDLE("idle"),
        OTHER("other");

        /**
         * An unknown moment kind reads as OTHER rather than failing the decode.
         */
        companion object { fun of(raw: String?): Kind = entries.firstOrNull { it.wire == raw } ?: OTHER }
    }

    enum class Confidence(val wire: String) {
        HIGH("high"), MEDIUM("medium"), LOW("low");

        /**
         * A missing or unknown confidence reads as MEDIUM, the same as the constructor default.
         */
        companion object { fun of(raw: String?): Confidence = entries.firstOrNull { it.wire == raw } ?: MEDIUM }
    }

    /**
     * These values are only written into `proposal.decide`, so no `of` is needed to read them
     * back.
     */
    enum class Decision(val wire: String) { ACCEPTED("accepted"), DISMISSED("dismissed") }

    /** How a day's first look renders. */
    enum class Presentation { MOMENTS, EMPTY, UNREAD, NOTHING_CAPTURED }

    /** A recorded length in whole units. */
    sealed class Length {
        data object UnderAMinute : Length()
        data class Minutes(val minutes: Int) : Length()
        data class Hours(val hours: Int) : Length()
        data class HoursMinutes(val hours: Int, val minutes: Int) : Length()
    }

    companion object {
        const val REQUEST = "day.request"
        const val STATE = "day.state"
        const val DECIDE = "proposal.decide"

        /**
         * One pattern both parses and formats, so a shifted date keeps the `YYYY-MM-DD` wire
         * shape.
         */
        private val WIRE = DateTimeFormatter.ofPattern("uuuu-MM-dd")

        /** The one recorded span, rounded to whole minutes and spoken in whole units. */
        fun spell(seconds: Double): Length {
            // Rounding is to the nearest minute. For example, 29 s gives 0 (UnderAMinute), 90 s
            // gives 2 minutes, 3599 s gives 60 (Hours(1)), and 5430 s gives 90.5, which rounds to
            // 91 (HoursMinutes(1, 31)).
            val minutes = Math.round(seconds / 60.0).toInt()
            // Zero and negative input also land here. `recordedLength` screens those out before
            // calling.
            if (minutes < 1) return Length.UnderAMinute
            val hours = minutes / 60
            val rest = minutes % 60
            return when {
                hours == 0 -> Length.Minutes(rest)
                rest == 0 -> Length.Hours(hours)
                else -> Length.HoursMinutes(hours, rest)
            }
        }

        /** A day.request. An empty date sends an empty body. */
        fun request(date: String = ""): JSONObject =
            if (date.isEmpty()) JSONObject() else JSONObject().put("date", date)

        /** A proposal.decide — accept or dismiss one proposal, with an optional reason. */
        fun decision(id: String, decision: Decision, reason: String = ""): JSONObject =
            JSONObject().put("id", id).put("decision", decision.wire).also {
                // With no reason, the key is left out entirely rather than sent empty.
                if (reason.isNotEmpty()) it.put("reason", reason)
            }

        /** A date shifted by whole days. An unreadable one comes back unchanged. */
        fun shift(date: String, days: Int): String = try {
            // `plusDays` rolls across month and year ends. Anything that fails to parse returns
            // the input unchanged.
            LocalDate.parse(date, WIRE).plusDays(days.toLong()).format(WIRE)
        } catch (_: Exception) { date }

        /**
         * The response guard: a day.state answering a request that carried a
         * date is only accepted when the bridge landed on that day. A request
         * with no date accepts whatever comes back.
         */
        fun accepts(landed: String, asked: String): Boolean = asked.isEmpty() || landed == asked

        /** Decode a day.state body (extra fields tolerated). */
        fun decode(payload: Any?): RecordedDay? {
            // A body that is not a JSONObject decodes to no day at all.
            val o = payload as? JSONObject ?: return null
            return try {
                RecordedDay(
                    date = o.need("date"),
                    timezone = o.text("timezone").orEmpty(),
                    cut = o.flag("cut") ?: false,
                    moments = o.list("moments", ::moment),
                    gaps = o.list("gaps", ::span),
                    unaccounted = o.list("unaccounted", ::span),
                    proposals = o.list("proposals", ::proposal),
                    cutModel = o.text("cutModel").orEmpty(),
                    recorded = o.number("recorded") ?: 0.0,
                    events = o.list("events", ::event),
                )
            } catch (_: Exception) {
                // Any exception while building the day, including one inside a single moment or
                // event, discards the whole day. The result is never partly decoded.
                null
            }
        }

        private fun moment(o: JSONObject) = Moment(
            id = o.need("id"),
            startedAt = o.instant("startedAt"),
            endedAt = o.instant("endedAt"),
            kind = Kind.of(o.text("kind")),
            title = o.need("title"),
            summary = o.text("summary").orEmpty(),
            confidence = Confidence.of(o.text("confidence")),
            notes = o.strings("notes"),
            quotes = o.list("quotes") { Quote(it.instant("at"), it.need("text")) },
            commitments = o.list("commitments") {
                Commitment(it.need("text"), Commitment.Owner.of(it.text("owner")))
            },
            photos = o.strings("photos"),
            color = CalendarColor.named(o.text("color")),
        )

        private fun span(o: JSONObject) = Span(
            from = o.instant("from"),
            to = o.instant("to"),
            why = o.text("why").orEmpty(),
        )

        private fun proposal(o: JSONObject) = Proposal(
            id = o.need("id"),
            kind = Proposal.Kind.of(o.text("kind")),
            text = o.need("text"),
            because = o.text("because").orEmpty(),
            date = o.text("date").orEmpty(),
        )

        private fun event(o: JSONObject) = Event(
            id = o.need("id"),
            startsAt = o.instant("startsAt"),
            endsAt = o.instant("endsAt"),
            allDay = o.flag("allDay") ?: false,
            title = o.need("title"),
            notes = o.text("notes").orEmpty(),
            location = o.text("location").orEmpty(),
            by = o.text("by").orEmpty(),
            moments = o.strings("moments"),
            repeats = o.text("repeats").orEmpty(),
            series = o.text("series").orEmpty(),
            color = CalendarColor.named(o.text("color")),
        )
    }
}
