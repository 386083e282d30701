package glass.relay.bridge.fitness

/**
 * One reconcile pass: which meals to write and which record ids to delete.
 */
data class HealthMealPlan(
    val writes: List<HealthMealWrite>,
    val deletes: List<String>,
)
