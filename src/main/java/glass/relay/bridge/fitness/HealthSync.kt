/*
 * Turns health-store weight and workout samples into fitness commands and plans which meals to
 * write back. Both sample paths drop this app's own records and anything older than WINDOW_MS
 * before nowMs, then sort oldest first. mealPlan compares meal fingerprints with earlier writes
 * and keeps no state between calls.
 */
package glass.relay.bridge.fitness

import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlin.math.roundToLong
import org.json.JSONArray
import org.json.JSONObject

object HealthSync {

    const val PACKAGE = "glass.relay"

    // Samples older than 90 days are not synced.
    const val WINDOW_MS = 90L * 24 * 60 * 60 * 1000

    /**
     * A future timestamp gives a negative age and still passes the window; weights of zero or less
     * are dropped, and each kept sample becomes its own WeightAdd command.
     */
    fun weightCommands(
        samples: List<HealthWeightSample>,
        nowMs: Long = System.currentTimeMillis(),
    ): List<FitnessCommand> = samples
        .filter { !isOurs(it.source) && it.kg > 0 && nowMs - it.atMs <= WINDOW_MS }
        .sortedBy { it.atMs }
        .map { s ->
            FitnessCommand(FitnessVerb.WeightAdd, JSONObject().apply {
                put("kg", FitnessWire.round(s.kg, 2))
                put("source", "health")
                put("at", rfc3339(s.atMs))
            })
        }

    fun activityCommands(
        workouts: List<HealthWorkoutSample>,
        nowMs: Long = System.currentTimeMillis(),
    ): List<FitnessCommand> {
        val items = workouts
            .filter { !isOurs(it.source) && nowMs - it.atMs <= WINDOW_MS }
            .sortedBy { it.atMs }
            .map { w ->
                JSONObject().apply {
                    put("external", w.id)
                    put("at", rfc3339(w.atMs))
                    put("kind", kind(w.exerciseType))
                    w.name?.takeIf { it.isNotEmpty() }?.let { put("name", it) }
                    // Null, zero or negative values are left out; kept ones are rounded to whole
                    // units, so 1799.6 seconds is sent as 1800.0.
                    w.seconds?.takeIf { it > 0 }?.let { put("seconds", it.roundToLong().toDouble()) }
                    w.meters?.takeIf { it > 0 }?.let { put("meters", it.roundToLong().toDouble()) }
                    w.kcal?.takeIf { it > 0 }?.let { put("kcal", it.roundToLong().toDouble()) }
                }
            }
        // Each command holds at most BATCH items: 120 workouts give commands of 50, 50 and 20, and
        // no workouts give no command.
        return items.chunked(BATCH).map { chunk ->
            FitnessCommand(FitnessVerb.ActivityAdd, JSONObject().put("items", JSONArray(chunk)))
        }
    }

    // Records written by this app itself are skipped so they are not synced back.
    fun isOurs(source: String): Boolean =
        source == PACKAGE || source.startsWith("$PACKAGE.")

    /**
     * Milliseconds are dropped, so 1000 ms and 1999 ms print the same second, in ISO-8601 UTC form
     * ending in Z.
     */
    fun rfc3339(atMs: Long): String =
        Instant.ofEpochMilli(atMs).truncatedTo(ChronoUnit.SECONDS).toString()

    fun kind(exerciseType: Int): String = KINDS[exerciseType] ?: "Workout"

    const val BATCH = 50

    private val KINDS = mapOf(
        56 to "Run",
        57 to "Run",
        8 to "Ride",
        9 to "Ride",
        74 to "Swim",
        73 to "Swim",
        79 to "Walk",
        37 to "Hike",
        70 to "Strength training",
        81 to "Weight training",
        36 to "HIIT",
        83 to "Yoga",
        53 to "Rowing",
        54 to "Rowing",
        48 to "Pilates",
        25 to "Elliptical",
        16 to "Dance",
        64 to "Soccer",
        5 to "Basketball",
        76 to "Tennis",
        62 to "Snowboard",
        61 to "Alpine ski",
        68 to "Stair climbing",
        69 to "Stair climbing",
    )

    fun mealPlan(
        day: String,
        meals: List<FitnessMeal>,
        written: Map<String, HealthWrittenMeal>,
    ): HealthMealPlan {
        val writes = mutableListOf<HealthMealWrite>()
        for (meal in meals) {
            val numbers = fingerprint(meal.macros)
            val prior = written[meal.id]
            // A meal never written starts at version 1, a changed fingerprint bumps the prior
            // version, and an unchanged one writes nothing.
            if (prior == null) {
                writes += HealthMealWrite(meal, day, 1, numbers)
            } else if (prior.numbers != numbers) {
                writes += HealthMealWrite(meal, day, prior.version + 1, numbers)
            }
        }
        val live = meals.map { it.id }.toSet()
        // Only records for this day whose meal is gone are orphaned; other days are left alone,
        // and the ids come out sorted.
        val orphaned = written.values
            .filter { it.day == day && it.id !in live }
            .map { it.id }
            .sorted()
        return HealthMealPlan(writes, orphaned)
    }

    /**
     * Each macro is rounded to a whole number, so kcal 512.4 and 512.6 give 512 and 513 and force
     * a rewrite.
     */
    fun fingerprint(m: FitnessMacros): String =
        "${Math.round(m.kcal)}/${Math.round(m.protein)}/${Math.round(m.carbs)}/${Math.round(m.fat)}"

    fun clientRecordId(meal: String): String = "relay.meal.$meal"
}
