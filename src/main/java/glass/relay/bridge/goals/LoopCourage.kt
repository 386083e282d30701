package glass.relay.bridge.goals

import glass.relay.bridge.day.present
import org.json.JSONObject

/** The courage block: its [score], a [streak] of days and the current [hardThing]. */
data class LoopCourage(
    val score: LoopScore,
    /** Consecutive days; never negative, 0 when absent or unreadable. */
    val streak: Int,
    /** The current hard thing, or null when absent or unreadable. */
    val hardThing: LoopHardThing?,
) {
    companion object {
        internal fun decode(o: JSONObject): LoopCourage {
            // Score decoding is not guarded here, so its errors propagate out of this decode.
            val score = LoopScore.decode(o, LoopScoreName.Courage)
            // A missing or unreadable streak counts as 0.
            val streak = maxOf(0, try {
                // The outer maxOf turns a negative streak into 0.
                loopNumber(o, "streak") ?: 0
            } catch (e: Exception) {
                0
            })
            // A hard_thing that is not an object, or that fails to decode, becomes null without
            // failing the block.
            val hardThing = (present(o, "hard_thing") as? JSONObject)?.let {
                try {
                    LoopHardThing.decode(it)
                } catch (e: Exception) {
                    null
                }
            }
            return LoopCourage(score, streak, hardThing)
        }
    }
}
