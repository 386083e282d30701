package glass.relay.bridge.fitness

/** Fenêtre du suivi, en jours (0 : tout). */
enum class FitnessRange(val days: Int) {
    /**
     * Zero means no limit. Half is 182, half of 365 rounded down.
     */
    Quarter(90),
    Half(182),
    Year(365),
    All(0),
}
