/*
 * Parses an amount the user types into a non-negative double and formats a double back for
 * editing, both using the locale's number symbols. Before parsing it removes whitespace and dollar
 * signs, and it then rejects any text that has a character other than digits, dots and commas, or
 * that has no digit.
 */
package glass.relay.bridge.finance

import java.text.DecimalFormatSymbols
import java.text.NumberFormat
import java.text.ParsePosition
import java.util.Locale

object FinanceTyped {
    fun amount(text: String, locale: Locale = Locale.getDefault()): Double? {
        val compact = text.filterNot { it.isWhitespace() || it == '$' || it == '\u00A0' || it == '\u202F' }
        if (compact.isEmpty() || compact.any { it !in '0'..'9' && it != '.' && it != ',' } ||
            compact.none(Char::isDigit)
        ) return null
        val symbols = DecimalFormatSymbols.getInstance(locale)
        // In a locale with a comma decimal and no comma typed, the dot becomes the decimal mark,
        // so "12.5" in French becomes "12,5".
        val normalised = if (
            symbols.decimalSeparator == ',' &&
            '.' in compact &&
            ',' !in compact
        ) {
            compact.replace('.', ',')
        } else {
            compact
        }
        val format = NumberFormat.getNumberInstance(locale)
        val position = ParsePosition(0)
        // Grouping separators are removed first, so in an English locale "1,250.5" parses as
        // 1250.5.
        val value = format.parse(
            normalised.replace(groupingFor(locale).toString(), ""),
            position,
        ) ?: return null
        // A partial parse gives null: the parser must reach the end of the same grouping-free
        // string, and the value must be finite and not negative.
        return value.toDouble()
            .takeIf { position.index == normalised.replace(groupingFor(locale).toString(), "").length && it.isFinite() && it >= 0.0 }
    }

    private fun groupingFor(locale: Locale): Char =
        DecimalFormatSymbols.getInstance(locale).groupingSeparator

    /**
     * Null or non-finite values give an empty string, and other values have at most two decimals
     * and no grouping, so 1250.5 gives "1250.5" in English.
     */
    fun text(value: Double?, locale: Locale = Locale.getDefault()): String {
        if (value == null || !value.isFinite()) return ""
        val format = NumberFormat.getNumberInstance(locale)
        format.minimumFractionDigits = 0
        format.maximumFractionDigits = 2
        format.isGroupingUsed = false
        return format.format(value)
    }
}
