package glass.relay.bridge.goals

import org.json.JSONObject

/** How far the calibration period has gone: day [day] of [of]. */
data class LoopCalibrating(val day: Int, val of: Int) {
    /** `true` while `1 <= day <= of` — the only span where a day is real. */
    val saysDay: Boolean get() = day in 1..of
    companion object {
        /** Missing "day" reads as 0, missing "of" as 14. */
        fun decode(o: JSONObject) = LoopCalibrating(
            loopNumber(o, "day") ?: 0,
            loopNumber(o, "of") ?: 14,
        )
    }
}
