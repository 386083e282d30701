package glass.relay.bridge.goals

import glass.relay.bridge.day.Unreadable
import glass.relay.bridge.day.present
import org.json.JSONObject

/**
 * One row of the ranking, in the order the worker gave.
 *
 * Only [title] is required; any optional field the worker left off stays absent.
 */
data class LoopBottleneck(
    /** Position as the ranking put it; 0 when not stated. */
    val rank: Int,
    val goalID: String?,
    /** The goal's name, when given. */
    val goal: String?,
    val title: String,
    val chain: String?,
    val evidence: List<String>,
    /** The next move for this row, null when the worker wrote none. */
    val move: String?,
    val whyRank: String?,
) {
    /** Key built from rank and title. */
    val id: String get() = "$rank|$title"
    /** The rank as text; null below 1, so no number is ever invented. */
    val rankLine: String? get() = if (rank >= 1) "$rank" else null

    companion object {
        fun decode(o: JSONObject): LoopBottleneck {
            // A missing rank becomes 0, which rankLine hides.
            val rank = o.loopNumber("rank")?.toInt() ?: 0
            // Two unranked rows with the same title both get the id "0|<title>".
            return LoopBottleneck(
                rank = rank,
                goalID = o.loopText("goal_id"),
                goal = o.loopText("goal"),
                title = o.loopText("title") ?: throw Unreadable("title"),
                chain = o.loopText("chain"),
                evidence = facts(o.present("evidence")),
                move = o.loopText("move"),
                whyRank = o.loopText("why_rank"),
            )
        }
    }
}
