/*
 * Formats numbers as locale-aware display text, building a new NumberFormat on each call.
 */
package glass.relay.bridge.finance

import java.text.NumberFormat
import java.util.Locale

object FinanceNumber {
    /**
     * Shows up to digits decimals without padding: in English 2.50 gives "2.5" and 1.23456 gives
     * "1.2346".
     */
    fun text(value: Double, digits: Int = 4, locale: Locale = Locale.getDefault()): String {
        val f = NumberFormat.getNumberInstance(locale)
        f.minimumFractionDigits = 0
        f.maximumFractionDigits = digits
        return f.format(value)
    }

    fun whole(value: Int, locale: Locale = Locale.getDefault()): String =
        NumberFormat.getIntegerInstance(locale).format(value)
}
