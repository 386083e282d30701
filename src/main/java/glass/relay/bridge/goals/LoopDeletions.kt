package glass.relay.bridge.goals

import glass.relay.bridge.day.Unreadable
import glass.relay.bridge.day.present
import org.json.JSONArray
import org.json.JSONObject
import kotlin.ranges.coerceAtLeast

/**
 * The deletions read: every goal that was dropped, the two 90-day counts behind the add-back
 * fraction, and how many items were present but unreadable.
 *
 * [deleted90d] / [restored90d] are optional on the wire, so they stay nullable here rather than
 * being read as zero. Both must be present for [addBack] to be computable.
 */
data class LoopDeletions(
    /** Newest deletion first. */
    val items: List<LoopDeletion>,
    val unreadItems: Int,
    /** How many goals were deleted, 90 days. Null when absent. */
    val deleted90d: Int?,
    /** How many deleted goals were restored, 90 days. Null when absent. */
    val restored90d: Int?,
) {
    /** Deleted and still gone. */
    val open: List<LoopDeletion> get() = items.filterNot { it.isRestored }

    /** Deleted and then restored. */
    val restored: List<LoopDeletion> get() = items.filter { it.isRestored }

    /**
     * The add-back rate.
     *
     * Either count absent -> [LoopAddBack.Uncounted], never an invented zero. Both present with a
     * zero denominator -> [LoopAddBack.NoneDeleted]: nothing was deleted, so nothing could be
     * restored, which is not the same answer as the data being absent.
     */
    val addBack: LoopAddBack
        get() {
            val deleted = deleted90d
            val undone = restored90d
            if (deleted == null || undone == null) return LoopAddBack.Uncounted
            // Decode clamps both counts to zero or more, so only zero arrives here that way. This
            // guard keeps a division by zero out of Share. Example: 8 deleted, 2 restored gives
            // 0.25.
            if (deleted <= 0) return LoopAddBack.NoneDeleted
            return LoopAddBack.Share(
                restored = undone,
                deleted = deleted,
                share = undone.toDouble() / deleted,
            )
        }

    companion object {
        @Throws(Unreadable::class)
        fun decode(o: JSONObject): LoopDeletions {
            val itemsValue = o.present("items")
            // An absent "items" goes on to readEach, but any other non-array value makes the whole
            // read fail.
            if (itemsValue != null && itemsValue !is JSONArray) throw Unreadable("items")
            val each = readEach(itemsValue, LoopDeletion::decode)
            return LoopDeletions(
                items = newestFirst(each.first) { it.deletedAt },
                unreadItems = each.second,
                deleted90d = loopNumber(o, "deleted_90d")?.coerceAtLeast(0),
                restored90d = loopNumber(o, "restored_90d")?.coerceAtLeast(0),
            )
        }
    }
}
