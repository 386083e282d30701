package glass.relay.bridge.goals

import glass.relay.bridge.day.Unreadable
import glass.relay.bridge.day.present
import org.json.JSONObject

/** One recurring practice. [perWeek] is the intention when one was set. */
data class GrowthHabit(
    val id: String,
    val name: String,
    val kind: GrowthHabitKind,
    val perWeek: Int?,
    val doneThisWeek: Int,
    /** The days this week that hold a mark. */
    val days: List<String>,
) {
    /** [of] is absent when no frequency was set. */
    data class Count(val done: Int, val of: Int?)

    val count: Count get() = Count(doneThisWeek, perWeek)

    /** Whether [day] already holds a mark. */
    fun isDone(day: String): Boolean = day in days

    companion object {
        /**
         * A per_week of zero or less becomes null, so count.of stays absent instead of showing 0.
         * A missing name throws Unreadable, and a kind that isn't recognised falls back to
         * Unknown.
         */
        fun decode(o: JSONObject): GrowthHabit =
            GrowthHabit(
                id = growthID(o, "id"),
                name = present(o, "name") as? String ?: throw Unreadable("name"),
                kind = growthWord(o, "kind", GrowthHabitKind.entries, GrowthHabitKind.Unknown) { it.wire },
                perWeek = growthCount(o, "per_week").takeIf { it > 0 },
                doneThisWeek = growthCount(o, "done_this_week"),
                days = growthStrings(o, "days"),
            )
    }
}
