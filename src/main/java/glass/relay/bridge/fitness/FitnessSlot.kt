/*
 * Models one exercise slot as a value and builds it from a JSON object through the shared
 * PeopleJson readers.
 */
package glass.relay.bridge.fitness

import glass.relay.bridge.people.PeopleJson
import org.json.JSONObject

/**
 * One exercise slot: how many sets, the reps and the rest between them. A value.
 */
data class FitnessSlot(
    val key: String,
    val name: String,
    val group: String,
    val sets: Int,
    val reps: String,
    val restS: Int,
    val note: String?,
) {
    companion object {
        /**
         * name falls back to the key's value, sets and restS default to 0, and note comes from
         * strNonEmpty, so it may be null.
         */
        fun read(o: JSONObject): FitnessSlot = FitnessSlot(
            key = PeopleJson.str(o, "key"),
            name = PeopleJson.strOr(o, "name", PeopleJson.str(o, "key")),
            group = PeopleJson.strOr(o, "group"),
            sets = PeopleJson.int(o, "sets", 0),
            reps = PeopleJson.strOr(o, "reps"),
            restS = PeopleJson.int(o, "restS", 0),
            note = PeopleJson.strNonEmpty(o, "note"),
        )
    }
}
