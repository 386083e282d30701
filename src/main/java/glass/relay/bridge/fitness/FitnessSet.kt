/*
 * Turns one JSON object into a logged set, reading its fields with the PeopleJson helpers.
 */
package glass.relay.bridge.fitness

import glass.relay.bridge.people.PeopleJson
import org.json.JSONObject

data class FitnessSet(
    val id: String,
    val atMs: Long,
    val day: String,
    val exercise: String,
    val name: String,
    val reps: Int,
    val kg: Double?,
    val plan: String?,
) {
    companion object {
        fun read(o: JSONObject) = FitnessSet(
            id = PeopleJson.str(o, "id"),
            atMs = PeopleJson.date(o, "at"),
            day = PeopleJson.strOr(o, "day"),
            exercise = PeopleJson.str(o, "exercise"),
            name = PeopleJson.strOr(o, "name", PeopleJson.str(o, "exercise")),
            reps = PeopleJson.int(o, "reps", 0),
            kg = FJ.doubleOpt(o, "kg"),
            plan = PeopleJson.strOpt(o, "plan"),
        )
    }
}
