package glass.relay.bridge.fitness

/**
 * Activity levels. The `wire` string is the form sent over JSON.
 */
enum class FitnessActivityLevel(val wire: String) {
    /**
     * Renaming a wire string stops values already sent from being read.
     */
    Sedentary("sedentary"),
    Light("light"),
    Moderate("moderate"),
    Active("active"),
    Athlete("athlete");

    companion object {
        /** An unknown or null wire value reads as null. */
        fun of(raw: String?): FitnessActivityLevel? = entries.firstOrNull { it.wire == raw }
    }
}
