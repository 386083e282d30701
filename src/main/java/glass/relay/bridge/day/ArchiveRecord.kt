/*
 * Describes one cached opus recording and converts between its start time and filename. name()
 * writes the start as a local-time stamp plus the route's wire text, and startedAtMs() reads that
 * stamp back in the same zone.
 */
package glass.relay.bridge.day

import java.io.File
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * One cached opus file — `<local start>-<route>.opus`.
 */
data class ArchiveRecord(
    val name: String,
    val route: ArchiveRoute,
    val startedAtMs: Long,
    val durationS: Int,
    val file: File,
    val reason: GlassesArchive.CloseReason,
) {
    /**
     * Read from the file on each access, so it reflects the file's current size.
     */
    val bytes: Long get() = file.length()

    companion object {
        private val STAMP = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS")

        /** The filename mint. */
        fun name(startedAtMs: Long, route: ArchiveRoute, zone: ZoneId = ZoneId.systemDefault()): String =
            STAMP.format(LocalDateTime.ofInstant(Instant.ofEpochMilli(startedAtMs), zone)) + "-" + route.wire + ".opus"

        /** Just the stamp off a name `<stamp>-<route>.opus`; null for a foreign or malformed name. */
        fun startedAtMs(name: String, zone: ZoneId = ZoneId.systemDefault()): Long? {
            val digits = name.takeWhile(Char::isDigit)
            // The pattern always prints 17 digits, so any other count of leading digits is
            // rejected before parsing.
            if (digits.length != 17) return null
            return runCatching {
                // A 17-digit run that is not a real date-time, such as month 13, throws here and
                // yields null.
                LocalDateTime.parse(digits, STAMP).atZone(zone).toInstant().toEpochMilli()
            }.getOrNull()
        }
    }
}
