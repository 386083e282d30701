/*
 * Holds a portfolio snapshot decoded from finance fields, its cash weight passed through
 * FinancePercent.share.
 */
package glass.relay.bridge.finance

data class FinanceAIPortfolio(
    val asOf: String?,
    val cashWeight: Double?,
    val positions: List<FinancePosition>,
) {
    companion object {
        /**
         * An item FinanceFields.of maps to null yields null, not a position.
         */
        fun decode(c: FinanceFields): FinanceAIPortfolio = FinanceAIPortfolio(
            asOf = c.string("as_of"),
            cashWeight = FinancePercent.share(c.number("cash_weight")),
            positions = c.list("positions") { o -> FinanceFields.of(o)?.let { FinancePosition.decode(it) } },
        )
    }
}
