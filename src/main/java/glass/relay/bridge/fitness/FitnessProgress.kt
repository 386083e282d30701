/*
 * Holds a decoded fitness progress report and computes summary figures from it. decode accepts
 * only a successful FitnessResult and parses its result through read inside PeopleJson.read. read
 * maps each JSON array to its item type and leaves start null when that object is absent. command
 * builds the Progress request, sending the range's day count as "days".
 */
package glass.relay.bridge.fitness

import glass.relay.bridge.people.PeopleJson
import org.json.JSONObject

data class FitnessProgress(
    val range: Int,
    val weights: List<FitnessWeight>,
    val days: List<FitnessDaySummary>,
    val start: FitnessWeight?,
    val scans: List<FitnessScanPoint>,
) {
    /**
     * Keeps only points of the given kind, ordered oldest first by atMs.
     */
    fun scores(kind: FitnessScan.Kind): List<FitnessScanPoint> =
        scans.filter { it.kind == kind }.sortedBy { it.atMs }

    val averageKcal: Double?
        get() {
            val logged = days.filter { it.meals > 0 }
            if (logged.isEmpty()) return null
            // Averages over logged days only: kcal of 1800 and 2200 plus one day without meals
            // gives 2000.0, not 1333.3. The method returns null when no day has a meal.
            return logged.sumOf { it.macros.kcal } / logged.size
        }

    val loggedDays: Int get() = days.count { it.meals > 0 }
    val hasEstimate: Boolean get() = days.any { it.estimated }

    companion object {
        fun decode(result: FitnessResult): FitnessProgress? =
            if (result.ok) PeopleJson.read { read(PeopleJson.obj(result.result)) } else null

        fun read(o: JSONObject): FitnessProgress = FitnessProgress(
            range = PeopleJson.int(o, "range", 0),
            weights = PeopleJson.list(o, "weights") { FitnessWeight.read(PeopleJson.obj(it)) },
            days = PeopleJson.list(o, "days") { FitnessDaySummary.read(PeopleJson.obj(it)) },
            start = o.optJSONObject("start")?.let { FitnessWeight.read(it) },
            scans = PeopleJson.list(o, "scans") { FitnessScanPoint.read(PeopleJson.obj(it)) },
        )

        fun command(range: FitnessRange): FitnessCommand =
            FitnessCommand(FitnessVerb.Progress, JSONObject().put("days", range.days))
    }
}
