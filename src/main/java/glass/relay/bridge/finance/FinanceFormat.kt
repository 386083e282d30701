package glass.relay.bridge.finance

import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/**
 * Shared formatting of the dates and wire words the finance screens show.
 */
object FinanceFormat {
    /**
     * A wire word with its separators stripped and its case flattened, or null when nothing
     * recognisable is left, so a status spelled `due-now` matches one spelled `due_now`.
     */
    fun word(value: String?): String? =
        value?.lowercase(Locale.ROOT)
            ?.filter { it.isLetterOrDigit() }
            ?.ifEmpty { null }

    /** A wire key turned into a label: separators become spaces, lower-cased, first letter capitalised. */
    fun humanised(key: String, locale: Locale = Locale.getDefault()): String =
        capitalisedFirst(
            key.replace('_', ' ').replace('-', ' ').lowercase(Locale.ROOT).trim(),
            locale,
        )

    /** [s] with its first character upper-cased for [locale]. Empty passes through. */
    fun capitalisedFirst(s: String, locale: Locale = Locale.getDefault()): String =
        if (s.isEmpty()) s else s.substring(0, 1).uppercase(locale) + s.substring(1)

    /** An ISO-8601 offset date-time on the wire, as epoch milliseconds, or null when there is none or it does not parse. */
    fun instant(s: String?): Long? {
        if (s == null) return null
        return try {
            val trimmed = s.trim()
            // Blank text returns null without reaching the parser.
            if (trimmed.isEmpty()) return null
            OffsetDateTime.parse(trimmed).toInstant().toEpochMilli()
        } catch (e: Exception) {
            null
        }
    }

    /**
     * A moment carried either as text (a number or an ISO-8601 date-time) or as a [number]. Numbers below
     * 10^11 are read as epoch seconds, larger ones as epoch milliseconds.
     */
    fun stamp(text: String?, number: Double?): Long? =
        if (text != null) {
            // Numeric text is re-dispatched as a number, so `"1700000000"` follows the same
            // seconds-or-millis rule. Numeric text that is zero or negative gives null and is
            // never tried as ISO.
            val parsed = text.toDoubleOrNull()
            if (parsed != null) stamp(null, parsed) else instant(text)
        } else if (number == null || !number.isFinite() || number <= 0) {
            null
        } else if (number < 100_000_000_000L) {
            Math.round(number * 1000)
        } else {
            Math.round(number)
        }

    /**
     * A `YYYY-MM-DD` wire date as month and day when it falls in the year of [now], otherwise as a medium
     * localised date. Null when the wire date is missing or unparseable.
     */
    fun day(wire: String?, locale: Locale = Locale.getDefault(), now: Long = System.currentTimeMillis(), zone: ZoneId = ZoneId.systemDefault()): String? {
        // The length check rejects text carrying a time part before parsing. dayOrInstant trims to
        // ten characters for that reason.
        if (wire == null || wire.length != 10) return null
        val date = try {
            LocalDate.parse(wire)
        } catch (e: Exception) {
            return null
        }
        val thisYear = Instant.ofEpochMilli(now).atZone(zone).year
        return if (date.year == thisYear) {
            monthDay(date, locale)
        } else {
            DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(locale).format(date)
        }
    }

    /** The [day] of a stamp that begins with a `YYYY-MM-DD` date. */
    fun dayOrInstant(s: String?, locale: Locale = Locale.getDefault(), now: Long = System.currentTimeMillis()): String? {
        // Only the leading date is kept, so the wire's own calendar day is shown, not that day
        // converted into the local zone.
        if (s == null || s.length < 10) return null
        return day(s.substring(0, 10), locale, now)
    }

    /** "3 juin" / "Jun 3" — month and day, day first for French. */
    fun monthDay(d: LocalDate, locale: Locale): String =
        DateTimeFormatter.ofPattern(if (locale.language == "fr") "d MMM" else "MMM d", locale).format(d)

    /** The local clock time of [at] when it is today in [zone], otherwise its month and day. */
    fun clockOrDay(at: Long, locale: Locale = Locale.getDefault(), now: Long = System.currentTimeMillis(), zone: ZoneId = ZoneId.systemDefault()): String {
        val whenZ = Instant.ofEpochMilli(at).atZone(zone)
        val nowZ = Instant.ofEpochMilli(now).atZone(zone)
        // This compares calendar dates in [zone], not a 24-hour span, so a stamp from 23:59
        // yesterday shows as a day.
        return if (whenZ.toLocalDate() == nowZ.toLocalDate()) {
            DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withLocale(locale).format(whenZ)
        } else {
            monthDay(whenZ.toLocalDate(), locale)
        }
    }

    /** [clockOrDay]'s sibling that also states the month and day when [at] is not today. */
    fun clockWithDay(at: Long, locale: Locale = Locale.getDefault(), now: Long = System.currentTimeMillis(), zone: ZoneId = ZoneId.systemDefault()): String {
        val whenZ = Instant.ofEpochMilli(at).atZone(zone)
        val time = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withLocale(locale).format(whenZ)
        val nowDay = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
        // For an English locale, this gives something like `Jun 3, 9:15 AM`.
        return if (whenZ.toLocalDate() == nowDay) time else "${monthDay(whenZ.toLocalDate(), locale)}, $time"
    }

    /** The calendar day of [at] in [zone], as `YYYY-MM-DD`. */
    fun wireDay(at: Long, zone: ZoneId = ZoneId.systemDefault()): String =
        Instant.ofEpochMilli(at).atZone(zone).toLocalDate().toString()

    /** The UTC day [millis] falls on, as `YYYY-MM-DD`. */
    fun utcDay(millis: Long): String =
        Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate().toString()
}
