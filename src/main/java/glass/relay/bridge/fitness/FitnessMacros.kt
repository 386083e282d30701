/*
 * Holds a food's energy and three macros from flat JSON fields; callers pick one value by
 * FitnessMacro.
 */
package glass.relay.bridge.fitness

import glass.relay.bridge.people.PeopleJson
import org.json.JSONObject

/** Energy plus the three macros; each defaults to 0. */
data class FitnessMacros(
    val kcal: Double = 0.0,
    val protein: Double = 0.0,
    val carbs: Double = 0.0,
    val fat: Double = 0.0,
) {
    /**
     * Because this when covers every FitnessMacro, a new enum entry won't compile until it gets a
     * branch here.
     */
    operator fun get(macro: FitnessMacro): Double = when (macro) {
        FitnessMacro.Kcal -> kcal
        FitnessMacro.Protein -> protein
        FitnessMacro.Carbs -> carbs
        FitnessMacro.Fat -> fat
    }

    companion object {
        /**
         * Each key gets 0.0 as the third argument, the same value as the constructor defaults.
         */
        fun read(o: JSONObject) = FitnessMacros(
            kcal = PeopleJson.double(o, "kcal", 0.0),
            protein = PeopleJson.double(o, "protein", 0.0),
            carbs = PeopleJson.double(o, "carbs", 0.0),
            fat = PeopleJson.double(o, "fat", 0.0),
        )
    }
}
