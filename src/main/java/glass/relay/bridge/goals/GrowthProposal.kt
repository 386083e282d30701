package glass.relay.bridge.goals

import glass.relay.bridge.day.Unreadable

import org.json.JSONObject

/**
 * One mind proposal: a goal, curiosity or habit, with its optional reasons
 * and cadence time.
 */
data class GrowthProposal(
    val id: String,
    val kind: Kind,
    val words: String,
    val why: String?,
    val evidence: String?,
    val time: String?,
) {
    /** Kind vocabulary fixed by the contract; an out-of-vocab wire item is
     *  `Unknown`. */
    enum class Kind(val wire: String) {
        Goal("goal"), Curiosity("curiosity"), Habit("habit"), Unknown("unknown"),
    }

    /** The stored cadence time as (hour, minute) clock parts, if it parses. */
    val clock: Pair<Int, Int>? get() = time?.let { clock(it) }

    companion object {
        fun decode(o: JSONObject): GrowthProposal {
            // The text falls back from `text` to `topic` to `name`; if all three are missing,
            // decode fails.
            return GrowthProposal(
                id = growthID(o, "id"),
                kind = growthWord(o, "kind", Kind.entries, Kind.Unknown) { it.wire },
                words = loopText(o, "text") ?: loopText(o, "topic") ?: loopText(o, "name")
                    ?: throw Unreadable("text"),
                why = loopText(o, "why"),
                evidence = loopText(o, "evidence"),
                // A time that does not parse as a clock is dropped.
                time = loopText(o, "time")?.takeIf { clock(it) != null },
            )
        }

        /** Parses `HH:MM`: two/two digits, a real clock position, nothing
         *  else. */
        fun clock(s: String): Pair<Int, Int>? {
            val parts = s.split(":")
            // Exact part lengths reject forms like `9:05`, `09:5` or `12:30:00` before any number
            // is read.
            if (parts.size != 2 || parts[0].length != 2 || parts[1].length != 2) return null
            val hour = parts[0].toIntOrNull() ?: return null
            val minute = parts[1].toIntOrNull() ?: return null
            // Values such as `24:00` or `07:60` split and parse but fail here.
            if (hour !in 0..23 || minute !in 0..59) return null
            return hour to minute
        }
    }
}
