package glass.relay.bridge.fitness

import java.util.Locale

/**
 * Measurement units: values are rendered per this choice.
 */
enum class FitnessUnits {
    Metric,
    Imperial,
    ;

    companion object {
        /** The stored wire value -> unit, or null for an unreadable value. */
        fun of(raw: String): FitnessUnits? = when (raw) {
            "metric" -> Metric
            "imperial" -> Imperial
            else -> null
        }

        /**
         * Resolve a chosen unit system: [chosen] when one was stored, else the locale default —
         * the handful of countries that measure mile-first default to imperial.
         */
        fun resolve(chosen: FitnessUnits?, locale: Locale = Locale.getDefault()): FitnessUnits =
            chosen ?: run {
                // Only the country part of the locale counts; a stored choice always wins over
                // this default.
                if (locale.country in setOf("US", "LR", "MM")) FitnessUnits.Imperial else FitnessUnits.Metric
            }
    }
}
