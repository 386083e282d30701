package glass.relay.bridge.goals

import java.time.DayOfWeek
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.time.format.TextStyle
import java.time.temporal.WeekFields
import java.util.Locale

/**
 * A five-field cron schedule (minute hour dom month dow) that fires at one
 * clock time on a set of weekdays. [of] returns null for any cron it cannot read.
 */
data class LoopSchedule(
    val minute: Int,
    val hour: Int,
    val weekdays: Set<Int>,
) {
    /** The plain-language rendering of the schedule in [locale]. */
    fun words(locale: Locale = Locale.getDefault()): LoopWhen {
        // Values from [of] are always in range; other values make LocalTime.of throw.
        val time = LocalTime.of(hour, minute)
            .format(DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withLocale(locale))
        // Set equality ignores order, so "1-5" and "mon,tue,wed,thu,fri" both read as Weekdays.
        return when (weekdays) {
            (0..6).toSet() -> LoopWhen.EveryDay(time)
            (1..5).toSet() -> LoopWhen.Weekdays(time)
            setOf(0, 6) -> LoopWhen.Weekends(time)
            else -> {
                // Days are 0 = Sunday … 6 = Saturday; names are listed from the
                // locale's first day of the week.
                val first = (WeekFields.of(locale).firstDayOfWeek.value % 7)
                // A Monday-first locale gives first = 1 and days 1, 2, 3, 4, 5, 6, 0.
                val days = (0..6).map { (first + it) % 7 }
                // DayOfWeek takes 1…7, so a stored Sunday 0 is shown as 7.
                val names = days.filter { it in weekdays }.joinToString(", ") { day ->
                    DayOfWeek.of(if (day == 0) 7 else day).getDisplayName(TextStyle.SHORT, locale)
                }
                LoopWhen.Days(names, time)
            }
        }
    }

    companion object {
        fun of(cron: String?): LoopSchedule? {
            if (cron == null) return null
            // Runs of spaces or tabs separate fields; blank input yields one empty part and fails
            // the count.
            val parts = cron.trim().split(Regex("\\s+"))
            if (parts.size != 5) return null
            val minute = parts[0].toIntOrNull()?.takeIf { it in 0..59 } ?: return null
            val hour = parts[1].toIntOrNull()?.takeIf { it in 0..23 } ?: return null
            // Day-of-month and month must be unconstrained.
            if (parts[2] != "*" || parts[3] != "*") return null
            if (parts[4] == "*") return LoopSchedule(minute, hour, (0..6).toSet())

            val days = mutableSetOf<Int>()
            for (piece in parts[4].split(",")) {
                val range = piece.split("-").map { day(it) }
                when (range.size) {
                    // A cron 7 is Sunday, stored as 0.
                    1 -> days.add((range[0] ?: return null) % 7)
                    2 -> {
                        // A descending range is unreadable.
                        val from = range[0] ?: return null
                        val to = range[1] ?: return null
                        if (from > to) return null
                        // "5-7" adds 5, 6 and 0; "0-7" adds Sunday only once.
                        for (day in from..to) days.add(day % 7)
                    }
                    else -> return null
                }
            }
            if (days.isEmpty()) return null
            return LoopSchedule(minute, hour, days)
        }

        private fun day(text: String): Int? {
            // A number outside 0…7 is rejected outright, never tried as a name; names match
            // case-insensitively.
            text.toIntOrNull()?.let { return if (it in 0..7) it else null }
            val names = listOf("sun", "mon", "tue", "wed", "thu", "fri", "sat")
            return names.indexOf(text.lowercase()).takeIf { it >= 0 }
        }
    }
}
