package glass.relay.bridge.meet

import glass.relay.bridge.day.CalendarWeek
import glass.relay.bridge.day.DayClock
import glass.relay.bridge.day.DayWords
import glass.relay.bridge.day.MonthGrid
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONObject

// Helpers for the meet flow's calendar chapter: which offer opens it, what a tap
// on an offer does, and the labels and spoken text for the week's items.
object MeetCalendar {

    // The calendar chapter takes over while it is current, not yet all set, and
    // the board holds a calendar card for it.
    fun takesOver(current: MeetChapter?, allSet: Boolean, board: MeetBoard): Boolean =
        current == MeetChapter.CALENDAR && !allSet && board.cards[MeetChapter.CALENDAR] is MeetCard.Calendar

    // The first talk offer is pulled out as the opener; the rest are every offer
    // whose id differs from it.
    fun arranged(offers: List<MeetOffer>): Pair<MeetOffer?, List<MeetOffer>> {
        val opener = offers.firstOrNull { it.kind == MeetOffer.Kind.TALK }
        // Every other offer sharing the opener's id is dropped as well. With no talk offer the
        // opener is null, so each offer is kept unless its id equals null.
        return opener to offers.filter { it.id != opener?.id }
    }

    // Achieved once the arrivals say the calendar is arranged, or once any of the
    // card's offers is done.
    fun achieved(card: MeetCalendarCard?, arrivals: MeetCalendarArrivals): Boolean =
        if (arrivals.arranged) true else (card?.offers?.any { it.done } ?: false)

    // What stands at the end, in order: an answer from the box; or that the ask
    // was turned down; or whether the calendar was achieved.
    fun outcome(declined: Boolean, achieved: Boolean, boxEnded: MeetOutcome?): MeetOutcome = when {
        // A box answer wins even over a decline, so a turned-down ask still ends with whatever the
        // box reported.
        boxEnded != null -> boxEnded
        declined -> MeetOutcome.SKIPPED
        achieved -> MeetOutcome.DONE
        else -> MeetOutcome.SKIPPED
    }

    // Each kind opens its own thing. Connect opens its proposal, or the box when
    // it has none; file, photo and camera open a picker for their kind.
    fun tap(offer: MeetOffer): Tap = when (offer.kind) {
        MeetOffer.Kind.TALK -> Tap.Talk
        // A connect offer with no proposal opens the box instead, just as glasses and contacts do.
        MeetOffer.Kind.CONNECT -> offer.proposal?.let(Tap::Connect) ?: Tap.Box
        MeetOffer.Kind.FILE, MeetOffer.Kind.PHOTO, MeetOffer.Kind.CAMERA ->
            Tap.Pick(offer.kind)
        // Both of these open the box.
        MeetOffer.Kind.GLASSES, MeetOffer.Kind.CONTACTS -> Tap.Box
    }

    // File, photo and camera carry their wire media type; the other kinds have none.
    fun media(kind: MeetOffer.Kind): String? = when (kind) {
        MeetOffer.Kind.TALK, MeetOffer.Kind.CONNECT,
        MeetOffer.Kind.GLASSES, MeetOffer.Kind.CONTACTS -> null
        // Each picker kind supplies its own wire value here.
        MeetOffer.Kind.FILE, MeetOffer.Kind.PHOTO, MeetOffer.Kind.CAMERA -> kind.wire
    }

    fun word(offer: MeetOffer, words: MeetCalendarWords): String = when (offer.kind) {
        MeetOffer.Kind.TALK -> words.talk
        // Connect is the only kind whose word changes once the offer is done.
        MeetOffer.Kind.CONNECT -> if (offer.done) words.connected else words.connect
        MeetOffer.Kind.FILE -> words.file
        MeetOffer.Kind.PHOTO -> words.photos
        MeetOffer.Kind.CAMERA -> words.camera
        MeetOffer.Kind.GLASSES -> words.glasses
        MeetOffer.Kind.CONTACTS -> words.contacts
    }

    // An offer's own title wins. A connect offer reads the proposal's name back
    // when it has one, and falls back to its plain word otherwise.
    fun spokenOffer(offer: MeetOffer, words: MeetCalendarWords): String {
        // An empty title falls through to the kind's own wording.
        if (offer.title.isNotEmpty()) return offer.title
        return when (offer.kind) {
            MeetOffer.Kind.TALK -> words.talkItThrough
            MeetOffer.Kind.CONNECT -> {
                val name = offer.proposal?.name.orEmpty()
                // With no proposal or a blank name, this gives the plain word, and a done connect
                // offer then reads as connected.
                if (name.isEmpty()) word(offer, words) else words.connectNamed(name)
            }
            MeetOffer.Kind.FILE -> words.addFile
            MeetOffer.Kind.PHOTO -> words.addPhoto
            MeetOffer.Kind.CAMERA -> words.takePhoto
            MeetOffer.Kind.GLASSES -> words.takePhotoWithGlasses
            MeetOffer.Kind.CONTACTS -> words.addContacts
        }
    }

    // With a progress, the percentage is clamped to 0–100. Without one it names
    // the thing being done rather than adding 0% to it.
    fun importing(progress: Double?, words: MeetCalendarWords): String = when (progress) {
        // Progress is a fraction. 0.456 gives 45, and flooring makes 0.999 read 99 rather than
        // 100. A value of 1.7 clamps to 100, and a negative value reads 0.
        null -> words.importing
        else -> words.importingPercent(kotlin.math.floor(progress.coerceIn(0.0, 1.0) * 100).toInt())
    }

    // The word for an agenda item's kind, as read aloud by [spoken].
    fun kindWord(kind: MeetAgendaItem.Kind, words: MeetCalendarWords): String = when (kind) {
        MeetAgendaItem.Kind.EVENT -> words.event
        MeetAgendaItem.Kind.ROUTINE -> words.routine
        MeetAgendaItem.Kind.BLOCK -> words.timeBlock
    }

    // ---- the calendar itself ----------------------------------------------

    // "TUE" — short weekday, upper-cased, with any dots removed.
    fun weekday(date: String, locale: Locale = Locale.getDefault()): String =
        format(date, "EEE", locale).uppercase(locale).replace(".", "")

    // The day's own number.
    fun dayNumber(date: String, locale: Locale = Locale.getDefault()): String =
        format(date, "d", locale)

    // "MAY" — short month name, upper-cased, with any dots removed.
    fun month(date: String, locale: Locale = Locale.getDefault()): String =
        format(date, "MMM", locale).uppercase(locale).replace(".", "")

    // Weekday and month spelt out in words, month before day where the locale
    // puts it first.
    fun dayTitle(date: String, locale: Locale = Locale.getDefault()): String =
        format(date, if (MonthGrid.monthFirst(locale)) "EEEE, MMMM d" else "EEEE d MMMM", locale)

    // The clock tag for a placed item, built from the span the placement arrived
    // at, so clipped edges are said the same way the columns show them.
    fun clock(placed: MeetWeek.Placed, clock: DayClock, words: DayWords): String {
        // The span is built before the early return only because the clipped flags come straight
        // from the placement.
        val stretch = CalendarWeek.Span(placed.from, placed.to, placed.clippedStart, placed.clippedEnd)
        // An item with no end that starts in this column shows only its start.
        if (placed.item.endMs == null && !placed.clippedStart) return clock.minutes(placed.from)
        return CalendarWeek.clock(stretch, clock, words).first
    }

    // The day, then the start time: "Wed 9:10". All-day items use the day's
    // all-day wording instead.
    fun whenSaid(item: MeetAgendaItem, zone: ZoneId, clock: DayClock, words: MeetCalendarWords, locale: Locale = Locale.getDefault()): String {
        val (date, minute) = CalendarWeek.zoned(item.startMs, zone)
        // This is the locale's short weekday as formatted, with no upper-casing or dot removal as
        // in weekday().
        val day = format(date, "EEE", locale)
        // The end time is left out.
        return when (MeetWeek.isAllDay(item, zone)) {
            true -> words.dayAllDay(day)
            false -> "$day ${clock.minutes(minute.toInt())}"
        }
    }

    // The title and when it is, joined by a middle dot.
    fun added(item: MeetAgendaItem, zone: ZoneId, clock: DayClock, words: MeetCalendarWords, locale: Locale = Locale.getDefault()): String =
        "${item.title} \u00b7 ${whenSaid(item, zone, clock, words, locale)}"

    /**
     * Reads as kind, title, then when, for example "Event, Standup, Wed 9:10".
     */
    fun spoken(item: MeetAgendaItem, zone: ZoneId, clock: DayClock, words: MeetCalendarWords, locale: Locale = Locale.getDefault()): String =
        "${kindWord(item.kind, words)}, ${item.title}, ${whenSaid(item, zone, clock, words, locale)}"

    // What to lay out for one day: the items whose bars cover the column, then the
    // day's timed items and bands sorted by start minute and then by start
    // instant. A column outside the week has neither.
    fun dayItems(week: MeetWeek, column: Int): Pair<List<MeetAgendaItem>, List<MeetWeek.Placed>> {
        val day = week.days.getOrNull(column) ?: return emptyList<MeetAgendaItem>() to emptyList()
        // A bar covers every column from first to last, both ends included.
        val spanning = week.bars.filter { it.first <= column && column <= it.last }.map { it.item }
        val timed = (day.timed + day.bands)
            .sortedWith(compareBy(MeetWeek.Placed::from).thenBy { it.item.startMs })
        return spanning to timed
    }

    // Formats an ISO date with the pattern; a date that does not parse is
    // returned as it came.
    private fun format(date: String, pattern: String, locale: Locale): String {
        val parsed = try {
            LocalDate.parse(date)
        } catch (e: Exception) {
            return date
        }
        return parsed.format(DateTimeFormatter.ofPattern(pattern, locale))
    }

    // What a tap on an offer asks the screen to do.
    sealed class Tap {
        data object Talk : Tap()
        data class Pick(val kind: MeetOffer.Kind) : Tap()
        // Open the box with this proposal in it.
        data class Connect(val proposal: MeetProposal) : Tap()
        // Open the box.
        data object Box : Tap()
    }
}
