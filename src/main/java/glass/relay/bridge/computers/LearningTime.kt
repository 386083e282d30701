package glass.relay.bridge.computers

import kotlin.math.abs

/**
 * Reading and formatting the time shown under a computer.
 */
object LearningTime {
    /** A Unix date in seconds or milliseconds (values above 1e11 are taken as milliseconds), or
     *  an ISO-8601 offset date-time. Null for anything else or for a non-positive result. */
    fun date(v: Any?): Long? {
        val ms = when (v) {
            is Number -> v.toDouble().let { if (it > 1e11) it else it * 1000 }
                .takeIf { abs(it) <= Double.MAX_VALUE }?.toLong()
            is String -> try {
                // Fractional seconds are dropped before parsing.
                val safe = Regex("\\.\\d+").replaceFirst(v.trim(), "")
                java.time.OffsetDateTime.parse(safe).toInstant().toEpochMilli()
            } catch (_: Throwable) { null }
            else -> null
        }
        // Zero and pre-1970 instants return null.
        return ms?.takeIf { it > 0 }
    }

    /** Just the clock when [at] falls on the same day as [now], otherwise the short weekday name
     *  followed by the clock. */
    fun clock(at: Long, now: Long, zone: java.time.ZoneId, locale: java.util.Locale): String {
        val when_ = java.time.Instant.ofEpochMilli(at).atZone(zone)
        val clock = java.time.format.DateTimeFormatter
            .ofLocalizedTime(java.time.format.FormatStyle.SHORT)
            .withLocale(locale).format(when_)
        val today = java.time.Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
        // Both dates are taken in the given zone, so the day boundary follows that zone.
        return if (when_.toLocalDate() == today) clock
        else "${when_.dayOfWeek.getDisplayName(java.time.format.TextStyle.SHORT, locale)} $clock"
    }
}
