package glass.relay.bridge.day

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.chrono.IsoChronology
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder
import java.time.format.FormatStyle
import java.time.format.TextStyle
import java.time.temporal.WeekFields
import java.util.Locale

/**
 * Month-at-a-glance calendar grid: whole weeks of days covering one month,
 * with the neighbouring months' days marked as outside it.
 */
class MonthGrid(
    /** ISO year-month the grid is built on, e.g. "2026-03". */
    val month: String,
    locale: Locale = Locale.getDefault(),
) {
    /** A day on the grid. [inMonth] false marks the neighbouring month's days —
     *  they stay in the grid so every row is seven days. */
    data class Cell(val date: String, val number: Int, val inMonth: Boolean)

    /** The week's first day, per the locale's calendar. */
    val firstDay: DayOfWeek = firstWeekday(locale)

    /** Rows of seven. Always a whole number of weeks. */
    val weeks: List<List<Cell>>

    /** Inclusive date range the grid covers. */
    val from: String
    val to: String

    init {
        // An unparseable month still yields a grid, for January 2026, while [month] keeps the raw
        // text.
        val ym = parseMonth(month) ?: YearMonth.of(2026, 1)
        val first = ym.atDay(1)
        val last = ym.atEndOfMonth()
        // Steps back to the grid's first column. March 2026 starts on a Sunday (7), so with Monday
        // (1) first that is (7 - 1 + 7) % 7 = 6 days back, to 2026-02-23.
        var d = first.minusDays(((first.dayOfWeek.value - firstDay.value + 7) % 7).toLong())
        weeks = buildList {
            // Emits at least one row and stops after the row holding the month's last day. At most
            // 31 days plus a 6-day lead gives 6 rows at most.
            do {
                // Each cell advances d, so the next row starts where this one ended.
                add((0 until 7).map { Cell(d.toString(), d.dayOfMonth, YearMonth.from(d) == ym).also { d = d.plusDays(1) } })
            } while (!d.isAfter(last))
        }
        // The range can begin and end in the neighbouring months, since it follows the grid's
        // edges.
        from = weeks.first().first().date
        to = weeks.last().last().date
    }

    /** Weekday column labels, narrow, in grid order (column 0 = [firstDay]). */
    val weekdays: List<String> = (0 until 7).map { firstDay.plus(it.toLong()).getDisplayName(TextStyle.NARROW_STANDALONE, locale) }

    /** "March 2026" — the grid's title. */
    fun heading(locale: Locale = Locale.getDefault()): String {
        // An unparseable month titles the grid with the raw text.
        val ym = parseMonth(month) ?: return month
        return ym.atDay(1).format(DateTimeFormatter.ofPattern("LLLL uuuu", locale))
    }

    /** The month before this one, as a "YYYY-MM" string. */
    val previous: String get() = shift(month, -1)

    /** The month after this one, as a "YYYY-MM" string. */
    val next: String get() = shift(month, +1)

    companion object {
        /** First weekday of the week per [locale]'s calendar. */
        fun firstWeekday(locale: Locale): DayOfWeek =
            WeekFields.of(locale).firstDayOfWeek

        /** "Today" in a zone by a clock reading. */
        fun today(zone: ZoneId, nowMs: Long = System.currentTimeMillis()): String =
            Instant.ofEpochMilli(nowMs).atZone(zone).toLocalDate().toString()

        /** The "YYYY-MM" a date falls in. */
        fun month(containing: String): String = containing.take(7)

        /** [month] shifted by [by] months. */
        fun shift(month: String, by: Int): String =
            parseMonth(month)?.plusMonths(by.toLong())?.toString() ?: month

        /**
         * A day box's title, in the locale's own reading order: "Monday, March 16"
         * where the month comes first, "Monday 16 March" where the day comes first.
         * Falls back to [date] itself when it cannot be parsed or formatted.
         */
        fun heading(date: String, locale: Locale = Locale.getDefault()): String =
            try {
                val d = LocalDate.parse(date)
                val pattern = if (monthFirst(locale)) "EEEE, MMMM d" else "EEEE d MMMM"
                d.format(DateTimeFormatter.ofPattern(pattern, locale))
            } catch (_: Exception) {
                date
            }

        /** Whether the locale's long-date format puts the month (M, or L when
         *  there is no M) before the day. */
        internal fun monthFirst(locale: Locale): Boolean {
            val format = DateTimeFormatterBuilder.getLocalizedDateTimePattern(
                FormatStyle.LONG, null, IsoChronology.INSTANCE, locale,
            )
            val m = format.indexOf('M').takeIf { it >= 0 } ?: format.indexOf('L')
            val d = format.indexOf('d')
            // False when either letter is missing, so such locales get the day-first pattern.
            return m in 0 until d
        }

        // Any parse failure gives null, which callers turn into a fallback.
        private fun parseMonth(month: String): YearMonth? =
            try { YearMonth.parse(month) } catch (_: Exception) { null }
    }
}
