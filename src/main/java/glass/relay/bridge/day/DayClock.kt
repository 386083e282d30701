package glass.relay.bridge.day

import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.chrono.IsoChronology
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder
import java.time.format.FormatStyle
import java.util.Locale

/**
 * Formats times of day for a locale.
 */
class DayClock(
    private val locale: Locale,
    /**
     * Forces a 24-hour (true) or 12-hour (false) clock; null follows the locale's own pattern.
     */
    private val twentyFour: Boolean? = null,
) {
    private val language = locale.language

    /** English and French get hand-written patterns instead of the locale's own. */
    private val iPhone = language == "en" || language == "fr"

    private val quebec = language == "fr" && locale.country == "CA"

    // The locale's short time pattern.
    private val local by lazy {
        DateTimeFormatterBuilder.getLocalizedDateTimePattern(
            null,
            FormatStyle.SHORT,
            IsoChronology.INSTANCE,
            locale,
        )
    }
    /**
     * With no override, an h or K field outside quotes in the locale pattern means a 12-hour
     * clock.
     */
    private val twelve = twentyFour?.let { !it } ?: hasField(local, 'h', 'K')

    // The half-day marks written after a 12-hour time.
    private val halves: Pair<String, String> = when {
        quebec || (language == "en" && locale.country == "IE") -> "a.m." to "p.m."
        language == "en" && (locale.country == "GB" || locale.country == "AU") ->
            "am" to "pm"
        else -> "AM" to "PM"
    }

    /**
     * English and French use hand-written patterns with no period field, so any half-day mark has
     * to be appended separately.
     */
    private val pattern =
        if (iPhone) {
            if (twelve) {
                "h:mm"
            } else {
                "HH:mm"
            }
        } else if (twentyFour == true) {
            // A 12-hour locale forced to a 24-hour clock.
            if (hasField(local, 'h', 'K')) "HH:mm" else local
        } else if (twentyFour == false && hasField(local, 'H', 'k')) {
            "h:mm a"
        } else {
            local
        }
    private val marked = DateTimeFormatter.ofPattern(pattern, locale)
    /**
     * The same pattern with period fields stripped, so the time can be written without its mark.
     */
    private val unmarked = DateTimeFormatter.ofPattern(Companion.unmarked(pattern), locale)

    /** Appends the half-day mark for [hour], separated by [space]. */
    private fun withHalf(text: String, hour: Int, space: Char = NARROW): String =
        "$text$space" + if (hour < 12) halves.first else halves.second

    fun clock(ms: Long, zone: ZoneId): String {
        val time = Instant.ofEpochMilli(ms).atZone(zone)
        val s = marked.format(time)
        // Hand-written patterns carry no mark, so it is appended here. For example, 13:05 in
        // 12-hour en-GB gives "1:05", a narrow no-break space, then "pm".
        return if (iPhone && twelve) withHalf(s, time.hour) else s
    }

    /** The time without its half-day mark. */
    fun minute(ms: Long, zone: ZoneId): String = unmarked.format(Instant.ofEpochMilli(ms).atZone(zone))

    /** A minute of the day, with its half-day mark. */
    fun minutes(of: Int) = clock(of * 60_000L, ZoneOffset.UTC)

    /** A minute of the day, without its half-day mark. */
    fun minuteOfDay(of: Int) = minute(of * 60_000L, ZoneOffset.UTC)

    /** Whether times are written on a 12-hour clock. */
    val twelveHour get() = if (iPhone) twelve else Companion.unmarked(pattern) != pattern

    /**
     * An hour of the day, without its minutes.
     */
    fun hour(h: Int): String {
        // Out-of-range hours are clamped rather than rejected, so 25 is written as 23:00.
        val time = LocalTime.of(h.coerceIn(0, 23), 0)
        if (!iPhone) return if (twelveHour) formatHour(time, "h a") else marked.format(time)
        return when {
            // Quebec puts an ordinary space before the mark, so 15 gives "3 h p.m.".
            twelve && quebec -> withHalf(formatHour(time, "h 'h'"), time.hour, ' ')
            twelve -> withHalf(formatHour(time, "h"), time.hour)
            language == "fr" -> formatHour(time, "HH 'h'")
            else -> formatHour(time, "HH")
        }
    }

    private fun formatHour(time: LocalTime, s: String) =
        DateTimeFormatter.ofPattern(s, locale).format(time)

    /**
     * A span between two minutes of the day.
     */
    fun range(from: Int, to: Int): String {
        // Equal ends collapse to a single time.
        if (from == to) return minutes(from)
        // 720 minutes is half a day. 600 to 690 share a half; 690 to 780 do not. An end at 1440 or
        // later never shares a half.
        val sameHalf = from / 720 == to / 720 && to < 1440
        if (!iPhone) {
            val a = minutes(from)
            val b = minutes(to)
            // Within one half-day the start drops its half-day mark.
            val end = minuteOfDay(from)
            // The start is shortened only when its unmarked text actually differs.
            return if (sameHalf && end != a) "$end – $b" else "$a – $b"
        }
        // Canadian English takes a bare en dash; the others put thin spaces around it.
        val dash = if (language == "en" && locale.country == "CA") "–" else "\u2009–\u2009"
        val fmt = DateTimeFormatter.ofPattern(
            when {
                quebec && twelve -> "h 'h' mm"
                quebec -> "H 'h' mm"
                twelve -> "h:mm"
                else -> "HH:mm"
            },
            locale,
        )
        val f by lazy { rangeAt(from) }
        val t by lazy { rangeAt(to) }
        if (!twelve) return "${fmt.format(f)}$dash${fmt.format(t)}"
        // Within one half-day the mark is written once, after the end.
        return when {
            sameHalf -> "${fmt.format(f)}$dash${withHalf(fmt.format(t), t.hour)}"
            else -> "${withHalf(fmt.format(f), f.hour)}$dash${withHalf(fmt.format(t), t.hour)}"
        }
    }

    /**
     * The hour wraps at 24, so 1500 reads as 01:00.
     */
    private fun rangeAt(i: Int) = LocalTime.of(i / 60 % 24, i % 60)

    /** Two sample times, one per half-day, for measuring how wide a time can be written. */
    fun widest(marked: Boolean) = listOf(10 * 60 + 58, 22 * 60 + 58).map { ms ->
        val id = ZoneOffset.UTC
        // Each value is a minute of the day scaled to millis. One sample falls in each half, so
        // both marks are measured.
        if (marked) clock(ms * 60_000L, id)
        else minute(ms * 60_000L, id)
    }

    companion object {
        /** The narrowest a clock column may be, before text scaling. */
        const val COLUMN_LEAST = 40f

        // Narrow no-break space and thin space.
        private const val NARROW = '\u202F'
        private const val THIN = '\u2009'

        /**
         * Whether a date-time pattern contains any of [fields]; quoted literal text is skipped.
         */
        internal fun hasField(pattern: String, vararg fields: Char): Boolean {
            var quoted = false
            pattern.forEach {
                // A doubled quote toggles twice and leaves the mode unchanged.
                if (it == '\'') quoted = !quoted
                else if (!quoted && it in fields) return true
            }
            return false
        }

        /**
         * The pattern with its period fields (a, b, B) removed; quoted literal text is kept.
         */
        fun unmarked(pattern: String): String {
            // The trim drops the space the mark leaves behind, so "h:mm a" becomes "h:mm".
            val spoken = buildString {
                var quoted = false
                pattern.forEach {
                    if (it == '\'') quoted = !quoted
                    // The quote marks themselves are kept, so literal text passes through intact.
                    if (quoted || (it != 'a' && it != 'b' && it != 'B')) append(it)
                }
            }.trim(' ', NARROW, '\u00A0')
            return spoken
        }

        /** The narrowest clock column at [textScale]. */
        fun columnLeast(textScale: Float) = COLUMN_LEAST * textScale
    }
}
