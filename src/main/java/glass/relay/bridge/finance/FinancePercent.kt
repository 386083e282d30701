/*
 * Converts percent-like numbers to fractions and renders fractions as locale percent strings with
 * up to one decimal; missing or non-finite input shows an em dash.
 */
package glass.relay.bridge.finance

import java.text.NumberFormat
import java.util.Locale

object FinancePercent {

    fun share(value: Double?): Double? {
        val v = value ?: return null
        if (!v.isFinite() || v < 0.0) return null
        // A value of 1 or less counts as a fraction and one up to 100 as a percent, so 0.5 stays
        // 0.5 and 50 becomes 0.5.
        if (v <= 1.0) return v
        if (v <= 100.0) return v / 100.0
        return null
    }

    fun text(fraction: Double?, locale: Locale = Locale.getDefault()): String {
        val f = fraction ?: return "\u2014"
        if (!f.isFinite()) return "\u2014"
        return format(f, locale)
    }

    fun signed(fraction: Double?, locale: Locale = Locale.getDefault()): String {
        val f = fraction ?: return "\u2014"
        if (!f.isFinite()) return "\u2014"
        val v = format(kotlin.math.abs(f), locale)
        return when {
            // The sign is judged in thousandths, so 0.0004 rounds to zero and prints as an
            // unsigned 0%.
            Math.round(f * 1000.0) > 0L -> "+ $v"
            Math.round(f * 1000.0) < 0L -> "\u2212 $v"
            else -> format(0.0, locale)
        }
    }

    private fun format(fraction: Double, locale: Locale): String {
        return NumberFormat.getPercentInstance(locale).apply {
            minimumFractionDigits = 0
            maximumFractionDigits = 1
        }.format(fraction)
    }
}
