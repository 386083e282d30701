package glass.relay.bridge.fitness

import glass.relay.bridge.people.PeopleJson
import org.json.JSONObject

// A program: a template of days, read from JSON.
//
// id is required; name and source fall back to a default when absent; note is null when
// absent or empty; days are read one object at a time.
data class FitnessProgram(
    val id: String,
    val name: String,
    val note: String?,
    val days: List<FitnessProgramDay>,
    val source: String,
) {
    companion object {
        /**
         * Reading is nested: each day reads its own exercises, so one object yields a fully built
         * program.
         */
        fun read(o: JSONObject) = FitnessProgram(
            id = PeopleJson.str(o, "id"),
            name = PeopleJson.strOr(o, "name"),
            note = PeopleJson.strNonEmpty(o, "note"),
            days = PeopleJson.list(o, "days") { FitnessProgramDay.read(PeopleJson.obj(it)) },
            source = PeopleJson.strOr(o, "source"),
        )
    }
}
