/*
 * Turns a server JSON object into six feature flags, one boolean per key of the same name.
 */
package glass.relay.bridge.fitness

import glass.relay.bridge.people.PeopleJson
import org.json.JSONObject

/** Feature flags read from the server; a missing key reads as false. */
data class FitnessCan(
    val look: Boolean = false,
    val photo: Boolean = false,
    val words: Boolean = false,
    val scan: Boolean = false,
    val groceries: Boolean = false,
    val tutorials: Boolean = false,
) {
    companion object {
        /**
         * Each read passes false as its fallback, matching the constructor defaults, so an object
         * read from JSON starts from the same values as one built in code.
         */
        fun read(o: JSONObject): FitnessCan = FitnessCan(
            look = PeopleJson.bool(o, "look", false),
            photo = PeopleJson.bool(o, "photo", false),
            words = PeopleJson.bool(o, "words", false),
            scan = PeopleJson.bool(o, "scan", false),
            groceries = PeopleJson.bool(o, "groceries", false),
            tutorials = PeopleJson.bool(o, "tutorials", false),
        )
    }
}
