/*
 * Holds one workout; optional name and measurements are left out of commands when empty or not
 * positive.
 */
package glass.relay.bridge.fitness

data class HealthWorkoutSample(
    val id: String,
    val atMs: Long,
    val exerciseType: Int,
    val name: String? = null,
    val seconds: Double? = null,
    val meters: Double? = null,
    val kcal: Double? = null,
    val source: String,
)
