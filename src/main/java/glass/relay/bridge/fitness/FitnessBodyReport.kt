package glass.relay.bridge.fitness

import glass.relay.bridge.people.PeopleJson
import glass.relay.bridge.people.Unreadable
import org.json.JSONObject

/**
 * A body report read from the server: per-group results, an optional overall
 * score and band, an optional body-fat figure, priorities, strengths and a summary.
 */
data class FitnessBodyReport(
    val groups: List<FitnessBodyGroup>,
    val overall: Int?,
    val overallBand: String?,
    val scored: Int,
    /** Body-fat figure, present only when positive. */
    val bodyFat: Double?,
    val priorities: List<String>,
    val strengths: List<String>,
    val summary: String?,
    val samples: Int,
) {
    companion object {
        /**
         * A priority or strength entry that is not a string throws Unreadable, so one bad entry
         * fails the whole report instead of being skipped. Missing scored and samples are read
         * with a default of 0.
         */
        fun read(o: JSONObject): FitnessBodyReport = FitnessBodyReport(
            groups = PeopleJson.list(o, "groups") { FitnessBodyGroup.read(PeopleJson.obj(it)) },
            overall = FJ.intOpt(o, "overall"),
            overallBand = PeopleJson.strOpt(o, "overallBand"),
            scored = PeopleJson.int(o, "scored", 0),
            // Non-positive values read as absent.
            bodyFat = FJ.doubleOpt(o, "bodyFat")?.takeIf { it > 0.0 },
            priorities = PeopleJson.list(o, "priorities") { it as? String ?: throw Unreadable() },
            strengths = PeopleJson.list(o, "strengths") { it as? String ?: throw Unreadable() },
            summary = PeopleJson.strNonEmpty(o, "summary"),
            samples = PeopleJson.int(o, "samples", 0),
        )
    }
}
