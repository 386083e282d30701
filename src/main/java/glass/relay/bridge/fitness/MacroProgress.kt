package glass.relay.bridge.fitness

import java.util.Locale

/**
 * What a macro bar renders. [fraction] of the target filled (clamped for a
 * ring); [isOver] flips the bar to the over colour and [numbers] carries the
 * overage.
 */
data class MacroProgress(
    val macro: FitnessMacro,
    val eaten: Double,
    /** the day target; null = none set */
    val target: Double?,
) {
    /** Filled fraction in [0, 1]; no target → 0. */
    val fraction: Double
        get() {
            val t = target
            // A zero or negative target counts as no target, which also keeps the division below
            // from dividing by zero.
            if (t == null || t <= 0.0) return 0.0
            return (eaten / t).coerceIn(0.0, 1.0)
        }

    /** Over target — when the whole counts round their way past it. */
    val isOver: Boolean
        get() {
            val t = target ?: return false
            // Compares rounded whole counts. Eaten 100.4 against target 100 rounds to 100 vs 100,
            // so not over. Eaten 100.6 rounds to 101, so over. A bar can be full without being
            // over.
            return t > 0.0 && Math.round(eaten) > Math.round(t)
        }

    /**
     * The bar's readout: `(slash, target, over)` as display strings.
     * No target → `("<eaten> <unit>", null, null)`; a target →
     * `"<eaten> / <target> <unit>"`; over → the overage, its own part.
     */
    fun numbers(locale: Locale = Locale.getDefault()): Triple<String, String?, String?> {
        val unit = if (macro == FitnessMacro.Kcal) "kcal" else "g"
        val ate = FitnessFormat.whole(eaten, locale)
        val t = target
        if (t == null || t <= 0.0) return Triple("$ate $unit", null, null)
        val goal = FitnessFormat.whole(t, locale)
        // The overage is the raw difference before formatting. Eaten 130 against target 100 gives
        // 30.
        val over = if (isOver) FitnessFormat.whole(eaten - t, locale) else null
        return Triple("$ate / $goal $unit", goal, over)
    }
}
