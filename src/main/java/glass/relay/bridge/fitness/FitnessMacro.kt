package glass.relay.bridge.fitness

/** One macro of [FitnessMacros]. */
enum class FitnessMacro(val wire: String) {
    Kcal("kcal"), Protein("protein"), Carbs("carbs"), Fat("fat");

    /**
     * [rows] leaves out Kcal, so energy is kept apart from the three macros.
     */
    companion object {
        /** Protein, carbs and fat. */
        val rows = listOf(Protein, Carbs, Fat)
    }
}
