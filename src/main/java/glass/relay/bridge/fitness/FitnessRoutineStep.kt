/*
 * Parses one routine step from JSON. step and what are read through PeopleJson.strOr, and why
 * comes from strNonEmpty, so it may be null.
 */
package glass.relay.bridge.fitness

import glass.relay.bridge.people.PeopleJson
import org.json.JSONObject

data class FitnessRoutineStep(val step: String, val what: String, val why: String?) {
    companion object {
        fun read(o: JSONObject): FitnessRoutineStep = FitnessRoutineStep(
            step = PeopleJson.strOr(o, "step"),
            what = PeopleJson.strOr(o, "what"),
            why = PeopleJson.strNonEmpty(o, "why"),
        )
    }
}
