package glass.relay.bridge.fitness

import java.text.NumberFormat
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * One home for turning a stored number into the words and digits you see. Weights are stored in
 * kilograms and distances in metres; every place that shows one asks here for the user's units.
 */
data class FitnessFormat(
    val units: FitnessUnits,
    val locale: Locale = Locale.getDefault(),
) {
    /** What a kilogram becomes in the chosen units — what labels say. */
    val weightUnit: String
        get() = if (units == FitnessUnits.Imperial) "lb" else "kg"

    /** The number a stored kilogram reads as in the chosen units. */
    fun displayed(kg: Double): Double = if (units == FitnessUnits.Imperial) kg * LB_PER_KG else kg

    /** The kilograms a number in your units stands for — what you type comes back through. */
    fun kg(fromDisplayed: Double): Double = if (units == FitnessUnits.Imperial) fromDisplayed / LB_PER_KG else fromDisplayed

    /** A bodyweight, to a tenth. */
    fun weight(kg: Double): String = "${tenth(displayed(kg), locale)} $weightUnit"

    /** A lift, with at most one decimal. */
    fun load(kg: Double): String {
        // Up to one decimal and none when whole: in kilograms, 100.0 shows as "100 kg" and 102.5
        // as "102.5 kg".
        val format = NumberFormat.getNumberInstance(locale).apply { minimumFractionDigits = 0; maximumFractionDigits = 1 }
        return "${format.format(displayed(kg))} $weightUnit"
    }

    /** The size of a weight change, without its sign. */
    fun change(kg: Double): String = "${tenth(displayed(abs(kg)), locale)} $weightUnit"

    /** A distance in miles or kilometres, to a tenth. */
    fun distance(meters: Double): String = if (units == FitnessUnits.Imperial) {
        "${tenth(meters / 1609.344, locale)} mi"
    } else {
        "${tenth(meters / 1000, locale)} km"
    }

    companion object {
        const val CM_PER_INCH = 2.54
        const val LB_PER_KG = 2.20462262185

        fun feetAndInches(cm: Double): Pair<Int, Int> {
            // Rounding total inches before splitting keeps inches in 0..11 for non-negative cm:
            // 182.8 cm is 71.97 in, which rounds to 72 and gives (6, 0).
            val totalInches = (cm / CM_PER_INCH).roundToInt()
            return (totalInches / 12) to (totalInches % 12)
        }

        fun whole(value: Double, locale: Locale): String =
            NumberFormat.getIntegerInstance(locale).format(Math.round(value))

        fun tenth(value: Double, locale: Locale): String {
            val format = NumberFormat.getNumberInstance(locale).apply { minimumFractionDigits = 1; maximumFractionDigits = 1 }
            return format.format(value)
        }

        /** Which way a weekly weight change points; changes under 0.05 kg count as steady. */
        fun trend(kgWeek: Double?, format: FitnessFormat): Trend? {
            if (kgWeek == null) return null
            // The 0.05 threshold is in kilograms whatever the display units. The amount drops its
            // sign, so the subtype carries the direction.
            if (abs(kgWeek) < 0.05) return Trend.Steady
            val amount = format.change(kgWeek)
            return if (kgWeek < 0.0) Trend.Losing(amount) else Trend.Gaining(amount)
        }

        /** Seconds as (hours, minutes), rounded to the nearest minute. */
        fun duration(seconds: Int): Pair<Int, Int> {
            // Round before splitting so 3570 s (59.5 min) becomes (1, 0), not (0, 60).
            val minutes = (seconds / 60.0).roundToInt()
            if (minutes < 60) return 0 to minutes
            return (minutes / 60) to (minutes % 60)
        }

        /** A typed number, accepting a comma as the decimal mark; null unless it is finite. */
        fun parse(text: String): Double? {
            val value = text.trim().replace(',', '.').toDoubleOrNull()
            if (value != null && abs(value) <= Double.MAX_VALUE) return value
            return null
        }

        /**
         * Reverses feetAndInches up to rounding: 5 ft 11 in is 71 in, or 180.34 cm.
         */
        fun cm(feet: Int, inches: Int): Double = (feet * 12 + inches) * CM_PER_INCH
    }

    sealed class Trend {
        data class Gaining(val amount: String) : Trend()
        data class Losing(val amount: String) : Trend()
        data object Steady : Trend()
    }
}
