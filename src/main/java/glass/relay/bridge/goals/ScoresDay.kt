package glass.relay.bridge.goals

import java.time.ZonedDateTime

/** Days as device-local ISO strings (`yyyy-MM-dd`). */
object ScoresDay {
    /** The device-local day of a wall-clock instant. */
    fun day(now: ZonedDateTime): String = now.toLocalDate().toString()

    /**
     * This checks shape only: a month of 02 with a day of 31 still passes.
     */
    fun isDay(s: String): Boolean {
        val parts = s.split("-")
        if (parts.size != 3 || parts[0].length != 4 || parts[1].length != 2 || parts[2].length != 2) {
            return false
        }
        // Digits only, so toInt below cannot throw.
        if (!parts.all { part -> part.all { it in '0'..'9' } }) return false
        val m = parts[1].toInt()
        val d = parts[2].toInt()
        return m in 1..12 && d in 1..31
    }
}
