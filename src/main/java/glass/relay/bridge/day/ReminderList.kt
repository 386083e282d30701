package glass.relay.bridge.day

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale
import org.json.JSONObject

/**
 * Reminders as the phone reports them.
 */

// ────────────────────────────────────────────────────────────────────────────
//  Wire
// ────────────────────────────────────────────────────────────────────────────

data class ReminderList(
    val timezone: String = "",
    val reminders: List<Reminder> = emptyList(),
    val canAct: Boolean = false,
) {
    // ── Presentation ────────────────────────────────────────────────────

    /** What is still to be done, soonest first, undated last. */
    val open: List<Reminder> get() = reminders.filter { !it.isDone }.sortedWith { a, b ->
        when {
            // Dated reminders come before undated ones. Equal due times, or two undated reminders,
            // fall back to creation order.
            a.dueAt != null && b.dueAt != null && a.dueAt != b.dueAt -> a.dueAt.compareTo(b.dueAt)
            a.dueAt != null && b.dueAt == null -> -1
            a.dueAt == null && b.dueAt != null -> 1
            else -> a.createdAt.compareTo(b.createdAt)
        }
    }

    /** What has been done, most recent first. */
    val done: List<Reminder> get() =
        reminders.filter(Reminder::isDone).sortedByDescending { it.doneAt ?: Long.MIN_VALUE }

    val isEmpty: Boolean get() = reminders.isEmpty()

    /**
     * If ids repeat, the first reminder with that id wins.
     */
    fun reminder(id: String): Reminder? = reminders.firstOrNull { it.id == id }

    /** This list with [reminder] in place of the one with the same id. */
    fun replacing(reminder: Reminder): ReminderList = copy(
        reminders = reminders.map { if (it.id == reminder.id) reminder else it },
    )

    /** This list without the reminder [id]. */
    fun removing(id: String): ReminderList =
        copy(reminders = reminders.filterNot { it.id == id })

    /** Only the reminders that contain every word of [query]. */
    fun matching(query: String): ReminderList {
        // Leading whitespace yields an empty first piece, which is dropped. A blank query leaves
        // no words, and all() on nothing is true, so every reminder is kept.
        val words = query.split(Regex("\\s+")).filter { it.isNotEmpty() }
        return copy(reminders = reminders.filter { words.all(it::contains) })
    }

    /** The day a reminder is due, with its time when it has one, or null when undated. */
    fun dueLabel(r: Reminder, now: Long, locale: Locale, clock: DayClock, words: NoteWords): String? {
        val due = r.dueAt ?: return null
        val zone = zone
        val day = dueDay(due, now, locale, words)
        // Only a reminder with a clock time gets its time appended to the day.
        val whole = if (r.dueClock) "$day ${clock.clock(due, zone)}" else day
        return if (isOverdue(r, now)) words.overdueOn(whole) else whole
    }

    private fun dueDay(due: Long, nowMillis: Long, locale: Locale, words: NoteWords): String {
        val zone = zone
        val day = Instant.ofEpochMilli(due).atZone(zone).toLocalDate()
        val today = Instant.ofEpochMilli(nowMillis).atZone(zone).toLocalDate()
        // Today, tomorrow and yesterday are judged in the list's zone, not the device's. Any other
        // day is passed as an ISO date string, such as 2024-03-05.
        return when (day) {
            today -> words.today
            today.plusDays(1) -> words.tomorrow
            today.minusDays(1) -> words.yesterday
            else -> DayTimeline.heading(day.toString(), locale)
        }
    }

    /**
     * Overdue counts whole days. At 15:00, a reminder due at 09:00 today is not overdue, but one
     * due at 23:00 yesterday is. A done reminder is never overdue.
     */
    private fun isOverdue(reminder: Reminder, nowMillis: Long): Boolean {
        val due = reminder.dueAt ?: return false
        if (reminder.isDone) return false
        // Overdue once its due time lies before the start of today.
        return due < Instant.ofEpochMilli(nowMillis).atZone(zone)
            .toLocalDate().atStartOfDay(zone).toInstant().toEpochMilli()
    }

    /**
     * The caption under a reminder: its due day, or else its date, marked by
     * who made it.
     */
    fun caption(
        r: Reminder,
        now: Long,
        locale: Locale,
        words: NoteWords,
    ): RowCaption? {
        val zone = zone
        val due = dueShort(r, now, locale, words)
        // An undated reminder falls back to its date's label, which may itself be null.
        val when_ = due ?: NoteDay.label(r.date, zone, now, locale, words)
        return when (r.by) {
            Reminder.Author.RECORDING -> RowCaption(
                CaptionGlyph.HEARD, RowCaption.words(when_, words.heard, words),
            )
            Reminder.Author.PHONE -> RowCaption(
                CaptionGlyph.WRITE, RowCaption.words(when_, words.typed, words),
            )
            Reminder.Author.AGENT -> RowCaption(
                CaptionGlyph.AI, RowCaption.words(when_, words.byYourAI, words),
            )
            // Nothing known to show means nothing shown.
            Reminder.Author.UNKNOWN -> if (when_ != null) {
                // The glyph tells dated from undated reminders, since no author is known.
                RowCaption(if (r.dueAt == null) CaptionGlyph.DAY else CaptionGlyph.CLOCK, when_)
            } else null
        }
    }

    /** The due day alone, or overdue. */
    private fun dueShort(reminder: Reminder, nowMillis: Long, locale: Locale, words: NoteWords): String? {
        val due = reminder.dueAt ?: return null
        // The short form replaces the day with the overdue word, where dueLabel wraps the full day
        // and time instead.
        if (isOverdue(reminder, nowMillis)) return words.overdue
        return dueDay(due, nowMillis, locale, words)
    }

    /** Where a reminder came from, or null when that says nothing. */
    fun sourceLabel(r: Reminder, clock: DayClock, words: NoteWords): String? = when (r.by) {
        // A recording without saidAt still shows the plain heard word.
        Reminder.Author.RECORDING -> r.saidAt
            ?.let { words.heardAt(clock.clock(it, zone)) } ?: words.heard
        Reminder.Author.PHONE, Reminder.Author.UNKNOWN -> null
        Reminder.Author.AGENT -> words.addedByYourAI
    }

    /**
     * If zoneOrNull gives null, the device's default zone is used, so every date here is still
     * worked out in some zone.
     */
    val zone: ZoneId get() =
        zoneOrNull(timezone) ?: ZoneId.systemDefault()

    // ────────────────────────────────────────────────────────────────────
    //  Wire
    // ────────────────────────────────────────────────────────────────────

    companion object {
        const val STATE = "reminders.state"
        const val PUT = "reminder.put"
        const val ACT = "reminder.act"
        const val REMOVE = "reminder.remove"

        // A payload that is not a JSONObject yields null. Missing fields fall back to empty, no
        // reminders, and no acting.
        fun decode(payload: Any?): ReminderList? = try {
            val json = payload as? JSONObject
            if (json == null) null else ReminderList(
                timezone = json.text("timezone").orEmpty(),
                reminders = json.list("reminders") { Reminder.decode(it) },
                canAct = json.flag("canAct") ?: false,
            )
        } catch (e: Exception) {
            // Any failure while decoding drops the whole list, not just the bad reminder.
            null
        }

        /** What creating a reminder sends: its words. */
        fun add(text: String): JSONObject = JSONObject().put("text", text)

        /** Marks a reminder done or open again. */
        fun done(id: String, done: Boolean): JSONObject =
            JSONObject().put("id", id).put("done", done)

        fun remove(id: String): JSONObject = JSONObject().put("id", id)

        fun act(id: String): JSONObject = JSONObject().put("id", id)
    }
}
