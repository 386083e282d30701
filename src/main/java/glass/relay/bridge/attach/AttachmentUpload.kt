/*
 * Holds one attachment upload as an immutable snapshot: a state, acked/total progress counts and
 * an optional refusal. Getters derive the progress fraction, badge, status word and failure from
 * that state. advance applies state transitions by returning a copy, or this same object when the
 * move is ignored, and toJson/fromJson store and restore the snapshot.
 */
package glass.relay.bridge.attach

import org.json.JSONObject

data class AttachmentUpload(
    val state: AttachmentState = AttachmentState.Picked,
    val acked: Int = 0,
    val total: Int = 0,
    val refusal: AttachmentRefusal? = null,
) {
    /**
     * Zero when total is zero or negative, otherwise clamped to 0..1: acked 3 of total 4 gives
     * 0.75, and acked 7 of total 5 gives 1.0.
     */
    val fraction: Double get() {
        if (total <= 0) return 0.0
        return (acked.toDouble() / total.toDouble()).coerceIn(0.0, 1.0)
    }

    val badge: AttachmentBadge get() = when (state) {
        AttachmentState.Picked -> AttachmentBadge.None
        AttachmentState.Sending -> AttachmentBadge.Ring(fraction)
        AttachmentState.Kept -> AttachmentBadge.Done
        AttachmentState.Seen -> AttachmentBadge.Seen
        AttachmentState.Gone -> AttachmentBadge.Dimmed
        AttachmentState.Failed -> AttachmentBadge.Fault
    }

    val word: AttachmentWord? get() = when (state) {
        AttachmentState.Picked -> null
        AttachmentState.Sending -> AttachmentWord.Sending
        AttachmentState.Kept -> AttachmentWord.Sent
        AttachmentState.Seen -> AttachmentWord.Seen
        AttachmentState.Gone -> AttachmentWord.Gone
        AttachmentState.Failed -> null
    }

    /**
     * Null unless Failed; a Failed upload with no stored refusal reports SendFailed.
     */
    val failure: AttachmentRefusal? get() = if (state == AttachmentState.Failed) {
        refusal ?: AttachmentRefusal.SendFailed
    } else null

    /**
     * A Failed upload with no refusal counts as a fault; otherwise the refusal's own isFault
     * decides.
     */
    val isFault: Boolean get() = state == AttachmentState.Failed && (refusal?.isFault ?: true)

    /**
     * Kept is taken only from Sending or Picked. Seen is taken from any state but Gone, and Gone
     * from any state; those three clear the refusal. Other targets keep the refusal and counts.
     */
    fun advance(next: AttachmentState): AttachmentUpload {
        return when (next) {
            AttachmentState.Kept -> {
                if (state == AttachmentState.Sending || state == AttachmentState.Picked) {
                    copy(state = AttachmentState.Kept, refusal = null)
                } else this
            }
            AttachmentState.Seen -> {
                if (state == AttachmentState.Gone) this else copy(state = AttachmentState.Seen, refusal = null)
            }
            AttachmentState.Gone -> {
                copy(state = AttachmentState.Gone, refusal = null)
            }
            else -> copy(state = next)
        }
    }

    fun toJson(): JSONObject {
        val o = JSONObject()
            .put("state", state.wire)
            .put("acked", acked)
            .put("total", total)
        refusal?.let { o.put("refusal", it.name) }
        return o
    }

    companion object {
        fun fromJson(o: JSONObject?): AttachmentUpload? {
            if (o == null) return null
            // An unrecognised state drops the whole record, while an unknown or absent refusal
            // name only yields a null refusal.
            val st = AttachmentState.stored(o.optString("state")) ?: return null
            val acked = o.optInt("acked", 0)
            val total = o.optInt("total", 0)
            val refusal = o.optString("refusal", "").let { raw ->
                AttachmentRefusal.entries.firstOrNull { it.name == raw }
            }
            return AttachmentUpload(st, acked, total, refusal)
        }
    }
}
