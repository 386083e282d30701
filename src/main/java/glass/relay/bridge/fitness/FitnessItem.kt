/*
 * Turns one JSON object into a meal ingredient.
 */
package glass.relay.bridge.fitness

import glass.relay.bridge.people.PeopleJson
import org.json.JSONObject

/** One ingredient of a meal. */
data class FitnessItem(
    val name: String,
    val portion: String?,
    val grams: Double?,
    val macros: FitnessMacros,
    val flag: String?,
) {
    companion object {
        /**
         * Macros come from this same flat object rather than a nested one, so kcal, protein, carbs
         * and fat sit beside name.
         */
        fun read(o: JSONObject) = FitnessItem(
            name = PeopleJson.str(o, "name"),
            portion = PeopleJson.strOpt(o, "portion"),
            grams = FJ.doubleOpt(o, "grams"),
            macros = FitnessMacros.read(o),
            flag = PeopleJson.strOpt(o, "flag"),
        )
    }
}
