/*
 * Builds a whole face report from one JSON object: the area list and the morning, evening and
 * weekly routine lists each hand their elements to the matching item reader, while the
 * single-value fields come through PeopleJson lookups.
 */
package glass.relay.bridge.fitness

import glass.relay.bridge.people.PeopleJson
import glass.relay.bridge.people.Unreadable
import org.json.JSONObject

/** A face report: graded areas, the routines and habits that go with them. */
data class FitnessFaceReport(
    val areas: List<FitnessFaceArea>,
    val overall: Int,
    val overallBand: String,
    val potential: Int,
    val morning: List<FitnessRoutineStep>,
    val evening: List<FitnessRoutineStep>,
    val weekly: List<FitnessRoutineStep>,
    val habits: List<String>,
    val doctor: String?,
    val summary: String?,
) {
    companion object {
        /**
         * Any habits entry that is not a string makes the whole read throw Unreadable; doctor is
         * trimmed and becomes null when nothing is left, so blank text never reaches the report.
         */
        fun read(o: JSONObject): FitnessFaceReport = FitnessFaceReport(
            areas = PeopleJson.list(o, "areas") { FitnessFaceArea.read(PeopleJson.obj(it)) },
            overall = PeopleJson.int(o, "overall", 0),
            overallBand = PeopleJson.strOr(o, "overallBand"),
            potential = PeopleJson.int(o, "potential", 0),
            morning = PeopleJson.list(o, "morning") { FitnessRoutineStep.read(PeopleJson.obj(it)) },
            evening = PeopleJson.list(o, "evening") { FitnessRoutineStep.read(PeopleJson.obj(it)) },
            weekly = PeopleJson.list(o, "weekly") { FitnessRoutineStep.read(PeopleJson.obj(it)) },
            habits = PeopleJson.list(o, "habits") { it as? String ?: throw Unreadable() },
            doctor = PeopleJson.strOpt(o, "doctor")?.trim()?.takeIf { it.isNotEmpty() },
            summary = PeopleJson.strNonEmpty(o, "summary"),
        )
    }
}
