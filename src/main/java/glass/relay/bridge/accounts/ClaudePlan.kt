package glass.relay.bridge.accounts

import org.json.JSONArray
import org.json.JSONObject

/**
 * One plan connected for a vendor: its [id], a [label], when it was added, whether it is the
 * [current] plan, and until when it is rate-limited.
 */
data class ClaudePlan(
    val id: String,
    val label: String = "",
    /** When the plan was added, ms epoch; `null` when the bridge didn't send one. */
    val addedAtMs: Long? = null,
    /** True on the plan new sessions run under. */
    val current: Boolean = false,
    /** Until when the plan is rate-limited, ms epoch; `null` when it isn't limited. */
    val limitedUntilMs: Long? = null,
) {
    companion object {
        /**
         * Decode the wire list. A non-array gives an empty list; entries that aren't objects or
         * lack a non-empty string `id` are skipped.
         */
        fun decodeAll(value: Any?): List<ClaudePlan> {
            // A null, object or any non-array payload yields an empty list rather than throwing.
            val array = value as? JSONArray ?: return emptyList()
            val plans = ArrayList<ClaudePlan>()
            for (i in 0 until array.length()) {
                val obj = array.opt(i) as? JSONObject ?: continue
                // The id must already be a JSON string; a numeric id is skipped, not converted.
                val id = obj.opt("id") as? String ?: continue
                if (id.isEmpty()) continue
                // Only a real JSON boolean `current` counts; the string "true" reads as false. A
                // missing label becomes "".
                plans +=
                    ClaudePlan(
                        id = id,
                        label = obj.opt("label") as? String ?: "",
                        addedAtMs = obj.dateField("added_at"),
                        current = obj.opt("current") as? Boolean ?: false,
                        limitedUntilMs = obj.dateField("limited_until"),
                    )
            }
            return plans
        }

        /** A ms-epoch field; absent, non-numeric or non-positive values mean "none known". */
        private fun JSONObject.dateField(key: String): Long? {
            // Fractional values are truncated toward zero. Zero and negatives return null, so an
            // epoch of 0 never reads as a limit.
            val ms = (opt(key) as? Number)?.toLong() ?: return null
            return ms.takeIf { it > 0L }
        }
    }
}
