/*
 * CreditBalance holds a credit balance in integer cents, with its grant, purchase, period and
 * entitlement details. It renders amounts as Canadian-dollar text for a locale, and line formats
 * only the spendable amount through money.
 */
package glass.relay.bridge.account

import glass.relay.bridge.conversation.CardLive
import java.math.BigDecimal
import java.text.DecimalFormat
import java.util.Currency
import java.util.Locale
import java.text.NumberFormat
import java.time.Instant

data class CreditBalance(
    val spendable: Int,
    val granted: Int = 0,
    val purchased: Int = 0,
    val period: String = "",
    val zone: String = "",
    val entitlement: Entitlement? = null,
    val events: List<CreditEvent> = emptyList(),
) {
    fun line(locale: Locale = Locale.getDefault()): String = money(spendable, locale)

    data class Entitlement(val monthly: Int, val through: Instant? = null)

    companion object {
        // Formats an amount given in cents as Canadian dollars.
        fun money(minorUnits: Int, locale: Locale = Locale.getDefault()): String {
            val currency = Currency.getInstance("CAD")
            // The amount is scaled by two decimal places, so 1234 cents becomes 12.34 in the
            // locale's currency pattern.
            return NumberFormat.getCurrencyInstance(locale).apply {
                this.currency = currency
                // decimalFormatSymbols returns a copy, so an override symbol must be set on the
                // copy and assigned back. This happens only for a DecimalFormat.
                CardLive.moneySymbol(currency, locale)?.let { symbol ->
                    (this as? DecimalFormat)?.let {
                        val symbols = it.decimalFormatSymbols
                        symbols.currencySymbol = symbol
                        it.decimalFormatSymbols = symbols
                    }
                }
                // Two fraction digits are fixed after the currency is set, whatever the locale's
                // default.
                minimumFractionDigits = 2
                maximumFractionDigits = 2
            }.format(BigDecimal.valueOf(minorUnits.toLong(), 2))
        }
    }
}
