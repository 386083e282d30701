/*
 * Decodes a trading JSON object into one FinanceTrading value and derives views over it. decode
 * wraps the object in FinanceFields, then passes each list item to the account, holding or order
 * decoder, with fallbacks for missing flags. working then keeps only the decoded orders whose
 * state pill is Working.
 */
package glass.relay.bridge.finance

import org.json.JSONObject

/** The trading state: linked accounts, positions and orders. */
data class FinanceTrading(
    val available: Boolean,
    /** Why it can't, when available is false. */
    val why: String? = null,
    val connected: Boolean,
    val reauth: Boolean = false,
    val accounts: List<FinanceTradingAccount> = emptyList(),
    val positions: List<FinanceHolding> = emptyList(),
    val orders: List<FinanceTradeOrder> = emptyList(),
    val disclosure: String? = null,
) {
    /** Orders whose state shows as working. */
    val working: List<FinanceTradeOrder>
        get() = orders.filter { it.state.pill == FinanceStatePill.Working }

    val accountCount: Int get() = accounts.size

    companion object {
        fun decode(o: JSONObject): FinanceTrading {
            val c = FinanceFields(o)
            // Accounts are decoded before the constructor call because connected falls back on
            // whether this list is non-empty. An account without an id decodes to null.
            val accounts = c.list("accounts") { item ->
                FinanceFields.of(item)?.let { FinanceTradingAccount.decode(it) }
            }
            // reauth holds when the status word is "reauth" or the flag is exactly true, so a
            // missing flag counts as false.
            return FinanceTrading(
                // A missing `available` field counts as available.
                available = c.flag("available") ?: true,
                why = c.string("why"),
                connected = c.flag("connected") ?: accounts.isNotEmpty(),
                reauth = FinanceFormat.word(c.string("status")) == "reauth" ||
                    (c.flag("reauth") == true),
                accounts = accounts,
                positions = c.list("positions", "holdings") { item ->
                    FinanceFields.of(item)?.let { FinanceHolding.decode(it) }
                },
                orders = c.list("orders") { item ->
                    FinanceFields.of(item)?.let { FinanceTradeOrder.decode(it) }
                },
                disclosure = c.string("disclosure"),
            )
        }
    }
}
