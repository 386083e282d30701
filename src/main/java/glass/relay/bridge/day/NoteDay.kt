package glass.relay.bridge.day

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale

/**
 * The day label a note is filed under: `Today` / `Yesterday`, or the formatted date
 * itself for anything else. Null when the date is empty or cannot be parsed.
 */
object NoteDay {
    fun label(
        date: String,
        zone: ZoneId,
        now: Long,
        locale: Locale,
        words: NoteWords,
    ): String? {
        if (date.isEmpty()) return null
        // Only ISO yyyy-MM-dd parses. Any failure gives null rather than a label.
        val filed = try {
            LocalDate.parse(date)
        } catch (_: Exception) {
            return null
        }
        // Today is taken in the given zone, so the same instant can give Today in one zone and
        // Yesterday in another.
        val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
        return when (filed) {
            // Returned by NoteDay.label when the filed date equals today in the given zone.
            today -> words.today
            // Dates in the future, and dates older than yesterday, fall through to the heading.
            today.minusDays(1) -> words.yesterday
            // The same date heading the day timeline uses.
            else -> DayTimeline.heading(date, locale)
        }
    }
}
