package glass.relay.bridge.meet

import glass.relay.bridge.day.DayPhoto
import java.time.ZoneId

/**
 * One photo or video in MEET's album grid. [id] and [name] follow
 * [DayPhoto]; [importedAtMs] is the age fallback when the name carries no
 * date, and [seconds] is the video length.
 */
data class MeetAlbumEntry(
    val id: String,
    val name: String,
    val isVideo: Boolean,
    val importedAtMs: Long?,
    /** Video duration; null = still (or unknown). */
    val seconds: Int? = null,
) {
    /**
     * When this moment happened: the date embedded in the name, else
     * import time.
     */
    fun takenAtMs(zone: ZoneId): Long? {
        // The date in the name wins even when an import time is also set; null only when neither
        // is available.
        DayPhoto.takenAt(name, zone)?.let { return it }
        return importedAtMs
    }
}
