package glass.relay.bridge.day

import java.io.File
import java.time.ZoneId

/** Start times of the kept recordings found anywhere under a root directory. */
object DayRecordsKept {

    const val ROOT = "day"

    /**
     * Searches at every depth. Names without a readable start time are dropped.
     */
    fun startedAtMs(root: File, zone: ZoneId = ZoneId.systemDefault()): List<Long> =
        root.walkTopDown()
            .filter { it.isFile && ArchiveRoute.ofName(it.name) != null }
            .mapNotNull { ArchiveRecord.startedAtMs(it.name, zone) }
            .toList()
}
