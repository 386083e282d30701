package glass.relay.bridge.fitness

/** Available equipment; [wire] is the value used on the wire. */
enum class FitnessEquipment(val wire: String) {
    Gym("gym"),
    Home("home"),
    None("none"),
    ;

    companion object {
        /**
         * Exact, case-sensitive match on wire; null or unknown values give null.
         */
        fun of(raw: String?): FitnessEquipment? = entries.firstOrNull { it.wire == raw }
    }
}
