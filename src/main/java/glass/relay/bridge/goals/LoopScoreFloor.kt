/*
 * Decodes a score floor from a JSON object: kind goes through LoopFloorKind.of, and title and
 * warning are read with loopText.
 */
package glass.relay.bridge.goals

import glass.relay.bridge.day.Unreadable
import org.json.JSONObject

data class LoopScoreFloor(val kind: LoopFloorKind, val title: String?, val warning: String?) {
    companion object {
        @Throws(Unreadable::class)
        fun decode(o: JSONObject): LoopScoreFloor {
            val title = o.loopText("title")
            val warning = o.loopText("warning")
            // Either text alone is enough; a floor with neither is unreadable.
            if (title == null && warning == null) throw Unreadable("floor")
            return LoopScoreFloor(LoopFloorKind.of(o.loopText("kind")), title, warning)
        }
    }
}
