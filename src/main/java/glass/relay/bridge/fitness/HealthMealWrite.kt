package glass.relay.bridge.fitness

/**
 * One meal to project into Health Connect, with its day, version and numbers; [record] is the matching written-meal entry.
 */
data class HealthMealWrite(
    val meal: FitnessMeal,
    val day: String,
    val version: Int,
    val numbers: String,
) {
    /**
     * Built anew on each read, carrying the meal id, day, version and numbers.
     */
    val record get() = HealthWrittenMeal(id = meal.id, day = day, version = version, numbers = numbers)
}
