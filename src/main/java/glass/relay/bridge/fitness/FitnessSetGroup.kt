/*
 * Groups sets of one exercise and renders them as a single summary line in the given format.
 */
package glass.relay.bridge.fitness

data class FitnessSetGroup(
    val exercise: String,
    val name: String,
    val sets: List<FitnessSet>,
) {
    fun line(format: FitnessFormat, at: String = "at"): String {
        if (sets.isEmpty()) return ""
        val repsSame = sets.map { it.reps }.toSet().size == 1
        // Loads are compared as formatted strings, and a set with no kg counts as an empty string.
        // All sets without a load therefore match each other, while a mix of loaded and unloaded
        // sets does not.
        val loadSame = sets.map { it.kg?.let { kg -> format.load(kg) }.orEmpty() }.toSet().size == 1
        if (loadSame) {
            // Three sets of 8 at one load give "3 × 8 at" plus the load, and a single set gives
            // just "8".
            val reps = if (repsSame && sets.size > 1) {
                "${sets.size} \u00d7 ${sets[0].reps}"
            } else {
                sets.joinToString(", ") { it.reps.toString() }
            }
            val load = sets[0].kg
            return if (load != null) "$reps $at ${format.load(load)}" else reps
        }
        // When the loads differ, each set carries its own load, as in "8 at A, 6 at B".
        return sets.joinToString(", ") { set ->
            if (set.kg != null) "${set.reps} $at ${format.load(set.kg)}" else set.reps.toString()
        }
    }
}
