/*
 * Decodes a record of cost, value and result from FinanceFields and tags it with an uppercased
 * currency.
 */
package glass.relay.bridge.finance

data class FinancePaper(
    val currency: String,
    val cost: Double?,
    val value: Double?,
    val result: Double?,
) {

    companion object {

        fun decode(c: FinanceFields): FinancePaper? {
            // Without a currency the whole record is dropped, while each amount may be null.
            val currency = c.string("currency")?.uppercase() ?: return null
            return FinancePaper(
                currency = currency,
                cost = c.number("cost"),
                value = c.number("value"),
                result = c.number("result"),
            )
        }
    }
}
