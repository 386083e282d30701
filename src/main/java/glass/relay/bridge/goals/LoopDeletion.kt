/*
 * Holds one deleted item decoded from JSON, with its source, deletion and restore times, and
 * renders the deletion time as a local calendar day for display.
 */
package glass.relay.bridge.goals

import glass.relay.bridge.day.Unreadable
import org.json.JSONObject
import java.time.Instant
import java.time.ZoneId
import java.util.Locale

data class LoopDeletion(
    val id: String,
    val what: String,
    val source: LoopDeletionSource,
    val deletedAt: Long?,
    val restoredAt: Long?,
    val restoreWhy: String?,
) {
    val isRestored: Boolean get() = restoredAt != null

    /**
     * The instant is turned into a date in the given zone before formatting, so the day shown
     * depends on the zone; null when no deletion time exists.
     */
    fun day(zone: ZoneId = ZoneId.systemDefault(), locale: Locale = Locale.getDefault()): String? {
        val at = deletedAt ?: return null
        val day = Instant.ofEpochMilli(at).atZone(zone).toLocalDate().toString()
        return LoopFormat.day(day, locale)
    }

    companion object {
        fun decode(o: JSONObject) = LoopDeletion(
            id = o.loopID("id"),
            what = o.loopText("what") ?: throw Unreadable("what"),
            source = LoopDeletionSource.of(o.loopText("source")),
            deletedAt = o.loopTime("deleted_at"),
            restoredAt = o.loopTime("restored_at"),
            restoreWhy = o.loopText("restore_why"),
        )
    }
}
