package glass.relay.bridge.fitness

import glass.relay.bridge.people.PeopleJson
import glass.relay.bridge.people.Unreadable
import org.json.JSONObject

/**
 * A weigh-in: kg + when + source.
 */
data class FitnessWeight(
    val id: String,
    val atMs: Long,
    val kg: Double,
    val source: String,
) {
    companion object {
        /**
         * Unlike a target's optional time, a weigh-in's time is read as required here.
         */
        fun read(o: JSONObject): FitnessWeight {
            val id = PeopleJson.str(o, "id")
            val atMs = PeopleJson.date(o, "at")
            val kg = FJ.doubleOpt(o, "kg") ?: throw Unreadable() // no default: a weigh-in without kg is unreadable
            val source = PeopleJson.str(o, "source")
            return FitnessWeight(id, atMs, kg, source)
        }
    }
}
