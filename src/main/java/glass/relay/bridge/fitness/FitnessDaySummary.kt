package glass.relay.bridge.fitness

import glass.relay.bridge.people.PeopleJson
import org.json.JSONObject

/**
 * One day's meals reduced to their macros. [estimated] is the server's flag
 * for an estimated result; [target] is the optional daily target.
 */
data class FitnessDaySummary(
    val day: String,
    val macros: FitnessMacros,
    val meals: Int,
    val estimated: Boolean,
    val target: Double?,
) {
    companion object {
        /**
         * Macros are read from this same object, not a nested one, so macro fields sit beside day
         * and meals.
         */
        fun read(o: JSONObject): FitnessDaySummary = FitnessDaySummary(
            day = PeopleJson.str(o, "day"),
            macros = FitnessMacros.read(o),
            meals = PeopleJson.int(o, "meals", 0),
            estimated = PeopleJson.bool(o, "estimated", false),
            target = FJ.doubleOpt(o, "target"),
        )
    }
}
