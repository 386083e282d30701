package glass.relay.bridge.finance

import java.util.Locale

/** One reconciled processor row — a sale, a refund, or another money event. */
data class FinanceRevenueTransaction(
    val id: String,
    val kind: String?,
    val type: String?,
    val date: String,
    val amount: Double?,
    val fee: Double?,
    val currency: String,
    val payout: String?,
) {
    /**
     * Only the exact word "refund" counts. A null or any other type reads as a plain amount.
     */
    val isRefund: Boolean get() = type == "refund"

    /** "-€1,512.11" for a refund, "€1,512.11" otherwise, an em dash when there is no
     *  amount. Magnitude-normalised first so an upstream negative `amount` can never
     *  flip or double the sign. */
    fun amountText(locale: Locale = Locale.getDefault()): String =
        amount?.let {
            // The stored sign is discarded. A refund of 12.5 or -12.5 both read "-12.50", and a
            // non-refund -12.5 reads "12.50".
            val mag = kotlin.math.abs(it)
            FinanceMoney.signed(if (isRefund) -mag else mag, currency, locale)
        } ?: "\u2014"

    /** The processor as the operator names it - "Stripe" / "PayPal" for the known
     *  families, null for any other or absent kind (a sibling brand must not be
     *  guessed). */
    val processor: String? get() = when (kind) {
        "stripe" -> "Stripe"
        "paypal" -> "PayPal"
        else -> null
    }

    /** The fee, written "€0.24", only when it is more than zero cents; null otherwise. */
    fun feeText(locale: Locale = Locale.getDefault()): String? =
        fee?.takeIf { FinanceMoney.cents(it) > 0 }?.let { FinanceMoney.magnitude(it, currency, locale) }

    companion object {
        fun decode(c: FinanceFields): FinanceRevenueTransaction? {
            val id = c.string("id") ?: return null   // the provider row key is the row's identity
            // A missing date or currency becomes an empty string. A null amount shows an em dash,
            // and a null fee shows no fee text.
            return FinanceRevenueTransaction(
                id = id,
                kind = FinanceFormat.word(c.string("kind")),
                type = FinanceFormat.word(c.string("type")),
                date = c.string("date").orEmpty(),
                amount = c.number("amount"),
                fee = c.number("fee"),
                currency = c.string("currency")?.uppercase().orEmpty(),
                payout = c.string("payout"),
            )
        }
    }
}
