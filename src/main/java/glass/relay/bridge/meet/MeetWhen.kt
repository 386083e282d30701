package glass.relay.bridge.meet

import java.util.Locale

/**
 * Phrasing for when an automation fires, e.g. "every day at 9 AM".
 *
 * Only two shapes are worded: `schedule` (a 5-field cron with definite
 * minute and hour, day-of-month and month `*`, and a weekday field of `*`,
 * `1-5`, `0,6`/`6,0`, or a list of 0–7) and `calendar` (before/after with an
 * optional offset). Anything else returns null.
 */
object MeetWhen {

    /** Worded phrase, or null when it cannot be worded. For English, falls
     *  back to the automation's own `when` text. */
    fun of(row: MeetOpportunity, language: String?, twentyFourHour: Boolean): String? {
        // With no automation there is nothing to word, not even the English fallback.
        val auto = row.automation ?: return null
        when (auto.trigger) {
            "schedule" -> schedule(auto.schedule, language, twentyFourHour)?.let { return it }
            "calendar" -> calendar(auto.calendarWhen, auto.offsetMin, language)?.let { return it }
        }
        // The English fallback text is only used for English.
        if (language != "en") return null
        // This may itself be null.
        return auto.whenSaid
    }

    fun schedule(expr: String?, language: String?, twentyFourHour: Boolean): String? {
        // Split on single spaces with the empty pieces dropped, so runs of spaces are tolerated.
        val f = (expr ?: "").split(' ').filter { it.isNotEmpty() }
        if (f.size != 5 || f[2] != "*" || f[3] != "*") return null
        val minute = f[0].toIntOrNull() ?: return null
        val hour = f[1].toIntOrNull() ?: return null
        if (hour !in 0..23 || minute !in 0..59) return null
        val french = language == "fr"
        val time = clock(hour, minute, language, twentyFourHour)
        // Any other weekday field must be a comma list of 0–7. A single bad entry, such as the
        // range "1-3", returns null from the whole function.
        val days = when (f[4]) {
            "*" -> return if (french) "tous les jours à $time" else "every day at $time"
            "1-5" -> return if (french) "en semaine à $time" else "every weekday at $time"
            "6,0", "0,6" -> return if (french) "la fin de semaine à $time" else "every weekend at $time"
            else -> f[4].split(',').map { it.toIntOrNull()?.takeIf { d -> d in 0..7 } ?: return null }
        }
        if (days.isEmpty()) return null
        // 0 and 7 are both Sunday; index 7 wraps onto 0's name.
        val names = if (french) DAYS_FR else DAYS_EN
        // Days keep the order written and are not sorted or merged. Example: "1,3,5" gives
        // "Monday, Wednesday, and Friday".
        val list = list(days.map { names[it % 7] }, french)
        return if (french) "chaque $list à $time" else "every $list at $time"
    }

    private val DAYS_EN = listOf(
        "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday",
    )
    private val DAYS_FR = listOf(
        "dimanche", "lundi", "mardi", "mercredi", "jeudi", "vendredi", "samedi",
    )

    fun calendar(side: String?, offsetMin: Int?, language: String?): String? {
        val french = language == "fr"
        // A missing or negative offset reads as none. "after" ignores the offset entirely.
        val off = maxOf(0, offsetMin ?: 0)
        return when (side) {
            "before" -> when {
                off > 0 && french -> "$off minutes avant chaque réunion"
                off > 0 -> "$off minutes before each meeting"
                french -> "avant chaque réunion"
                else -> "before each meeting"
            }
            "after" -> if (french) "après chaque réunion" else "after each meeting"
            else -> null
        }
    }

    /** Clock words: top-of-hour drops its minutes ("9 h", "9 AM"), and
     *  24-hour mode wins over AM/PM for non-French languages. */
    fun clock(hour: Int, minute: Int, language: String?, twentyFourHour: Boolean): String {
        // French always uses the 24-hour clock whatever the setting, and pads only the minutes.
        // Example: 9:05 gives "9 h 05".
        if (language == "fr") return if (minute == 0) "$hour h" else "$hour h ${two(minute)}"
        if (twentyFourHour) return "${two(hour)}:${two(minute)}"
        // Example: hour 0 shows as 12 AM, hour 12 as 12 PM, and 13:30 as "1:30 PM".
        val h12 = hour % 12
        val shown = if (h12 == 0) 12 else h12
        val meridiem = if (hour < 12) "AM" else "PM"
        return if (minute == 0) "$shown $meridiem" else "$shown:${two(minute)} $meridiem"
    }

    /**
     * Locale.ROOT keeps the digits ASCII whatever the device's default locale is.
     */
    private fun two(n: Int): String = String.format(Locale.ROOT, "%02d", n)

    private fun list(names: List<String>, french: Boolean): String = when (names.size) {
        1 -> names[0]
        // Two join with "and"; three or more comma-separate the first ones
        // and join the last with ", and" ("et" in French).
        2 -> "${names[0]}${if (french) " et " else " and "}${names[1]}"
        else -> names.dropLast(1).joinToString(", ") +
            (if (french) " et " else ", and ") + names.last()
    }
}
