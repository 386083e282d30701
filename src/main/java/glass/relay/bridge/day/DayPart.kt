/*
 * Buckets an instant into morning, afternoon or evening by its hour in a zone.
 */
package glass.relay.bridge.day

import java.time.Instant
import java.time.ZoneId

enum class DayPart {
    MORNING,
    AFTERNOON,
    EVENING;

    /**
     * Example: 17:59 local time reads AFTERNOON and 18:00 reads EVENING.
     */
    internal companion object {
        /** Morning before noon, afternoon before 18:00, evening after. */
        fun of(ms: Long, zone: ZoneId) = when (Instant.ofEpochMilli(ms).atZone(zone).hour) {
            in 0..11 -> MORNING
            in 12..17 -> AFTERNOON
            else -> EVENING
        }
    }
}
