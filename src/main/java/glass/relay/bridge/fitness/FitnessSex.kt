package glass.relay.bridge.fitness

enum class FitnessSex(val wire: String) {
    Male("male"),
    Female("female"),
    ;

    companion object {
        /**
         * Returns null for a null or unknown wire string.
         */
        fun of(raw: String?): FitnessSex? = entries.firstOrNull { it.wire == raw }
    }
}
