/*
 * Turns a successful finance result into one page of transactions, skipping rows that fail to
 * decode and reading a missing or non-boolean `more` as no further page.
 */
package glass.relay.bridge.finance

import org.json.JSONArray
import org.json.JSONObject

/**
 * One page of transactions, and whether there may be a next page.
 */
data class FinanceTransactionPage(
    val transactions: List<FinanceTransaction>,
    val more: Boolean,
) {
    companion object {
        fun decode(result: FinanceResult): FinanceTransactionPage? {
            if (!result.ok) return null
            // A failed result or a body that is not a JSON object gives `null`; a missing
            // `transactions` array gives an empty list.
            val body = result.result as? JSONObject ?: return null
            return FinanceTransactionPage(
                transactions =
                    (body.opt("transactions") as? JSONArray)?.let { rows ->
                        (0 until rows.length()).mapNotNull { FinanceTransaction.decode(rows.opt(it)) }
                    }.orEmpty(),
                more = body.opt("more") as? Boolean ?: false,
            )
        }
    }
}
