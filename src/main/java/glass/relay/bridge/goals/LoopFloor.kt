/*
 * Decodes a safety floor from JSON. A missing text throws Unreadable, and a kind word that is
 * absent or not recognised becomes Unknown.
 */
package glass.relay.bridge.goals

import glass.relay.bridge.day.Unreadable
import org.json.JSONObject

data class LoopFloor(
    val id: String,
    val kind: LoopFloorKind,
    val text: String,
    val measure: String?,
    val windowDays: Int,
    val setBy: String?,
) {

    companion object {
        fun decode(o: JSONObject): LoopFloor {
            val id = loopID(o, "id")
            val kind = o.loopWordOf("kind") { LoopFloorKind.of(it) } ?: LoopFloorKind.Unknown
            // Besides id, text is the only field whose absence throws here.
            val text = o.loopText("text") ?: throw Unreadable("text")
            // Read only so a malformed value fails the decode; the results are not kept.
            o.loopDouble("threshold")
            o.loopTime("created_at")
            // windowDays is clamped to at least 1. A missing value gives 1, 0 or -3 also give 1,
            // and 7 stays 7.
            return LoopFloor(
                id = id,
                kind = kind,
                text = text,
                measure = o.loopText("measure"),
                windowDays = maxOf(1, o.loopNumber("window_days")?.toInt() ?: 1),
                setBy = o.loopWordOf("set_by") { it },
            )
        }
    }
}
