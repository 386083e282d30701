/*
 * Builds one graded face area from a JSON object, pulling each field through PeopleJson lookups
 * with the defaults shown, while spread goes through FJ instead.
 */
package glass.relay.bridge.fitness

import glass.relay.bridge.people.PeopleJson
import org.json.JSONObject

/** One face area, graded from a photo. */
data class FitnessFaceArea(
    val area: String,
    val title: String,
    val score: Int,
    val spread: Int?,
    /** What the photo shows for this area. */
    val seen: String,
    val lever: String?,
    val changeable: Boolean,
) {
    companion object {
        fun read(o: JSONObject): FitnessFaceArea {
            // Area is read once up front because it is both stored and passed as the last argument
            // of the title lookup.
            val area = PeopleJson.str(o, "area")
            return FitnessFaceArea(
                area = area,
                title = PeopleJson.strOr(o, "title", area),
                score = PeopleJson.int(o, "score", 0),
                spread = FJ.intOpt(o, "spread"),
                seen = PeopleJson.strOr(o, "seen"),
                lever = PeopleJson.strNonEmpty(o, "lever"),
                changeable = PeopleJson.bool(o, "changeable", false),
            )
        }
    }
}
