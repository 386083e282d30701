@file:JvmName("FitnessProfileDraftKt")

package glass.relay.bridge.fitness

import java.text.NumberFormat

/** The unit system's name as sent in the profile command's `units` field. */
val FitnessUnits.wire: String
    get() = if (this == FitnessUnits.Imperial) "imperial" else "metric"

/** A short label of the units a system reads in ("kg · cm" / "lb · ft"). */
val FitnessUnits.short: String
    get() = if (this == FitnessUnits.Imperial) "lb · ft" else "kg · cm"

/** Formats a bare number with up to one decimal in the format's locale, without grouping. */
fun FitnessFormat.field(value: Double): String {
    val numberFormat = NumberFormat.getNumberInstance(locale)
    // Whole values print without a decimal and others round to one: 72.0 → "72", 72.46 → "72.5"; a
    // German locale gives "72,5".
    numberFormat.minimumFractionDigits = 0
    numberFormat.maximumFractionDigits = 1
    // 1500 prints as "1500", not "1,500".
    numberFormat.isGroupingUsed = false
    return numberFormat.format(value)
}

/** A height reading in the active unit (feet + inches, or whole centimetres);
 *  [feetInches] is the format string for the imperial form, taking feet and
 *  inches as its two arguments. */
fun FitnessFormat.height(cm: Double, feetInches: String = "%1\$d ft %2\$d in"): String =
    if (units == FitnessUnits.Imperial) {
        val (ft, inch) = FitnessFormat.feetAndInches(cm)
        // Passing the locale makes the digits follow the format's locale.
        feetInches.format(locale, ft, inch)
    } else {
        FitnessFormat.whole(cm, locale) + " cm"
    }
