package glass.relay.bridge.fitness

/**
 * The three portion scales, each carrying the label it shows next to the
 * computed preview value.
 */
enum class MealScale(val factor: Double, val word: String) {
    /**
     * Each word is shown as-is beside the scaled value and must stay in step with its factor.
     */
    Half(0.5, "\u00D7\u00BD"),
    OneAndHalf(1.5, "\u00D71\u00BD"),
    Double(2.0, "\u00D72"),
}
