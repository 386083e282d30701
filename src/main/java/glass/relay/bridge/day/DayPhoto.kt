package glass.relay.bridge.day

import java.time.LocalDateTime
import java.time.ZoneId

data class DayPhoto(val id: String, val takenAt: Long?, val isVideo: Boolean = false) {

    companion object {
        /**
         * Reads takenAt out of a media name: its leading digits as yyyyMMddHHmmss,
         * optionally followed by three more digits of milliseconds, in the given
         * zone. Any other name comes back with takenAt null.
         */
        fun named(id: String, name: String, isVideo: Boolean, zone: ZoneId = ZoneId.systemDefault()): DayPhoto =
            DayPhoto(id, takenAt(name, zone), isVideo)

        /**
         * Only the leading run of digits is read. Fewer than 14 digits, or a first digit other
         * than 2 (years 2000 to 2999), gives null.
         */
        fun takenAt(name: String, zone: ZoneId = ZoneId.systemDefault()): Long? {
            val stem = name.takeWhile { it in '0'..'9' }
            if (stem.length < 14 || stem[0] != '2') return null
            return try {
                val t = LocalDateTime.of(
                    stem.video(0, 4), stem.video(4, 6), stem.video(6, 8),
                    stem.video(8, 10), stem.video(10, 12), stem.video(12, 14))
                // Milliseconds count only with 17 or more digits; 15 or 16 digits give 0.
                val ms = if (stem.length >= 17) stem.video(14, 17) else 0
                t.atZone(zone).toInstant().toEpochMilli() + ms
            } catch (e: Exception) {
                null
            }
        }

        private fun String.video(from: Int, to: Int) = substring(from, to).toInt()
    }
}
