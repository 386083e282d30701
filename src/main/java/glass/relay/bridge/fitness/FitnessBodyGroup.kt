package glass.relay.bridge.fitness

import glass.relay.bridge.people.PeopleJson
import org.json.JSONObject

/** One group's body status as read off the wire. */
data class FitnessBodyGroup(
    val group: String,
    val scored: Boolean,
    val score: Int?,
    val band: String?,
    val spread: Int?,
    val note: String?,
) {
    companion object {
        fun read(o: JSONObject): FitnessBodyGroup {
            // A missing scored flag counts as unscored, so any score is dropped.
            val scored = PeopleJson.bool(o, "scored", false)
            // Read even for unscored rows, so a fractional or non-numeric score throws whatever
            // scored says.
            val score = FJ.intOpt(o, "score")
            // Unscored rows carry no score; a scored row missing its score
            // reads as zero.
            return FitnessBodyGroup(
                PeopleJson.str(o, "group"), scored,
                if (scored) score ?: 0 else null,
                PeopleJson.strOpt(o, "band"),
                FJ.intOpt(o, "spread"),
                PeopleJson.strNonEmpty(o, "note"))
        }
    }
}
