package glass.relay.bridge.goals

import glass.relay.bridge.day.Unreadable
import glass.relay.bridge.day.present
import org.json.JSONObject

/**
 * One finished Goal as decoded from the daemon. The status and close time may be absent
 * and still decode.
 */
data class GrowthPastGoal(
    val id: String,
    val text: String,
    val why: String?,
    val status: Status,
    /** When the goal was closed, or null when the daemon recorded none. */
    val closedAt: Long?,
    /** The latest tracked text, or null when absent. */
    val latest: String?,
) {
    /**
     * The goal's recorded end state. [Unknown] keeps a goal with a missing or unrecognised
     * status readable instead of rejecting it.
     */
    enum class Status(val wire: String) {
        /**
         * The wire string is the value each status is matched against when decoding.
         */
        Done("done"),
        Dropped("dropped"),
        Unknown("unknown"),
        ;
    }

    companion object {
        fun decode(o: JSONObject): GrowthPastGoal {
            val id = growthID(o, "id")
            // Text is required: an absent or non-string value rejects the whole goal, while why
            // and latest may be missing.
            val text = present(o, "text") as? String ?: throw Unreadable("text")
            // A missing or unrecognised status becomes Unknown instead of failing the decode.
            return GrowthPastGoal(
                id = id,
                text = text,
                why = loopText(o, "why"),
                status = growthWord(o, "status", Status.entries, Status.Unknown) { it.wire },
                closedAt = growthTime(o, "closed_at"),
                latest = loopText(o, "latest"),
            )
        }
    }
}
