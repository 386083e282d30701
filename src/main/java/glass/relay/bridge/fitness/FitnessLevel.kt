package glass.relay.bridge.fitness

/** Fitness level scale; [wire] is the lowercase name used on the wire. */
enum class FitnessLevel(val wire: String) {
    Beginner("beginner"),
    Intermediate("intermediate"),
    Advanced("advanced");

    companion object {
        /**
         * This is an exact, case-sensitive match on [wire]; null or unknown text gives null.
         */
        fun of(raw: String?): FitnessLevel? = entries.firstOrNull { it.wire == raw }
    }
}
