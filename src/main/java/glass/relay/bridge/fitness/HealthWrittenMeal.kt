/*
 * Records a meal already written back, with the day, version and rounded-macro fingerprint that
 * mealPlan compares against, and converts to and from JSON.
 */
package glass.relay.bridge.fitness

import org.json.JSONObject

data class HealthWrittenMeal(
    val id: String,
    val day: String,
    val version: Int,
    val numbers: String,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("day", day)
        .put("version", version)
        .put("numbers", numbers)

    companion object {
        fun fromJson(o: JSONObject): HealthWrittenMeal? {
            val id = o.optString("id")
            // Records without an id are discarded, and a missing version reads as 1.
            if (id.isEmpty()) return null
            return HealthWrittenMeal(
                id = id,
                day = o.optString("day"),
                version = o.optInt("version", 1),
                numbers = o.optString("numbers"),
            )
        }
    }
}
