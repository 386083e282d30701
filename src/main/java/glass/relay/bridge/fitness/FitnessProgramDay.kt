package glass.relay.bridge.fitness

import glass.relay.bridge.people.PeopleJson
import org.json.JSONObject

// One named day of a program and its exercises.
data class FitnessProgramDay(
    val name: String,
    val exercises: List<FitnessSlot>,
) {
    companion object {
        /**
         * Unlike a program's defaulted name, a day's name goes through str, the helper used for
         * required fields.
         */
        fun read(o: JSONObject) = FitnessProgramDay(
            name = PeopleJson.str(o, "name"),
            exercises = PeopleJson.list(o, "exercises") { FitnessSlot.read(PeopleJson.obj(it)) },
        )
    }
}
