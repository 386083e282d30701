package glass.relay.bridge.finance

import java.util.Locale

/** One reconciled month, Gross → Fees → Refunds → Net → Paid out → Not paid out,
 *  the whole chain in one currency. Any figure may be missing independently. */
data class FinanceRevenueMonth(
    val currency: String,
    val gross: Double?,
    val fees: Double?,
    val refunds: Double?,
    val net: Double?,
    val paidOut: Double?,
    val pending: Double?,
) {
    /** The rows to show, top to bottom. Gross is the anchor. */
    fun lines(locale: Locale = Locale.getDefault()): List<Pair<Row, String>> {
        val rows = mutableListOf<Pair<Row, String>>()
        // Sales and Net are always emitted, even when the figure is null; `sized` passes the null
        // to `FinanceMoney.amount`, so those rows keep their place in the chain.
        rows += Row.Sales to sized(gross, locale)               // the headline takings
        // Unlike refunds and pending, a fee that rounds to zero cents is still shown.
        fees?.let { rows += Row.Fees to outgoing(it, locale) }
        // A zero refunds figure is noise ("€0.00 refunds") on a month with none,
        // so it is left out. A real refund (nonzero) still shows, branded like a fee.
        refunds?.let { if (FinanceMoney.cents(it) != 0L) rows += Row.Refunds to outgoing(it, locale) }
        rows += Row.Net to sized(net, locale)
        paidOut?.let { rows += Row.PaidOut to sized(it, locale) }
        // Only money still actually owed; a zero pending figure is left out.
        pending?.let { if (FinanceMoney.cents(it) != 0L) rows += Row.NotPaidOut to sized(it, locale) }
        // Order follows the chain: Sales, Fees, Refunds, Net, PaidOut, NotPaidOut, with only the
        // optional rows dropped.
        return rows
    }

    enum class Row { Sales, Fees, Refunds, Net, PaidOut, NotPaidOut }

    /** A headline figure — gross / net / paid out / pending. */
    private fun sized(amount: Double?, locale: Locale): String =
        FinanceMoney.amount(amount, currency, locale)

    /** A detail line that comes off — fees / refunds — branded as leaving, so a skim
     *  can never read as a gain ("-€77,35"). The magnitude is negated, so the sign is
     *  the same whichever way the figure was stored. */
    private fun outgoing(amount: Double, locale: Locale): String =
        FinanceMoney.signed(-kotlin.math.abs(amount), currency, locale)

    companion object {
        // A missing currency becomes an empty string. Each figure stays null on its own when
        // absent.
        fun decode(c: FinanceFields): FinanceRevenueMonth = FinanceRevenueMonth(
            currency = c.string("currency")?.uppercase().orEmpty(),
            gross = c.number("gross"),
            fees = c.number("fees"),
            refunds = c.number("refunds"),
            net = c.number("net"),
            paidOut = c.number("paid_out"),
            pending = c.number("pending"),
        )
    }
}
