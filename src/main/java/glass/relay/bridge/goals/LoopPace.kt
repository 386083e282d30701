/*
 * Decodes a pace line tied to an optional goal and renders it with its label word.
 */
package glass.relay.bridge.goals

import glass.relay.bridge.day.Unreadable
import org.json.JSONObject

data class LoopPace(
    val goalID: String?,
    val goal: String?,
    val text: String,
    val label: LoopNumberLabel?,
) {
    fun line(labelWord: (LoopNumberLabel) -> String): String {
        // A missing or Unknown label leaves the text bare; otherwise the caller's word follows a
        // middle dot.
        val l = label?.takeIf { it != LoopNumberLabel.Unknown } ?: return text
        return "$text · ${labelWord(l)}"
    }

    /**
     * A null goalID becomes empty, so "g1" with "run" gives "g1|run" and null gives "|run".
     */
    val id: String get() = "${goalID ?: ""}|$text"

    companion object {
        fun decode(o: JSONObject): LoopPace {
            val goalID = o.loopText("goal_id")
            val goal = o.loopText("goal")
            val text = o.loopText("text") ?: throw Unreadable("text")
            return LoopPace(goalID, goal, text, o.loopText("label")?.let(LoopNumberLabel.Companion::of))
        }
    }
}
