package glass.relay.bridge.finance

import java.util.Locale

/**
 * The revenue portion of the `finance:data` snapshot: this month's running revenue, the resolved
 * sources, recent transactions, and the count of unmatched payouts. A read of Mac-computed state,
 * never arithmetic on the phone.
 */
data class FinanceRevenue(
    val sources: List<FinanceRevenueSource> = emptyList(),
    val month: FinanceRevenueMonth? = null,
    val recent: List<FinanceRevenueTransaction> = emptyList(),
    val unmatchedPayouts: Int = 0,
) {
    /**
     * The glanceable headline value: this month's net revenue formatted for [locale], or null
     * when the month's totals have not arrived or carry no net.
     */
    fun headlineValue(locale: Locale = Locale.getDefault()): String? {
        val month = month ?: return null
        // Totals without a net give no headline rather than a misleading zero.
        val net = month.net ?: return null
        return FinanceMoney.amount(net, month.currency, locale)
    }

    companion object {
        /** Decode a `finance:data` payload into its revenue rollup. */
        fun decode(c: FinanceFields): FinanceRevenue = FinanceRevenue(
            sources = c.list("sources") { FinanceFields.of(it)?.let(FinanceRevenueSource::decode) },
            month = c.fields("month")?.let(FinanceRevenueMonth::decode),
            recent = c.list("recent") { FinanceFields.of(it)?.let(FinanceRevenueTransaction::decode) },
            unmatchedPayouts = c.count("unmatched_payouts") ?: 0,
        )
    }
}
