/*
 * Decodes one holding from FinanceFields, requiring a symbol or a name, and normalizes its weight
 * to a fraction through FinancePercent.share, so out-of-range weights become null.
 */
package glass.relay.bridge.finance

data class FinancePosition(
    val symbol: String?,
    val exchange: String?,
    val name: String?,
    val weight: Double?,
    val thesis: String?,
) {

    /**
     * This is a pipe-joined key with nulls as empty, so symbol XYZ alone gives XYZ||.
     */
    val id: String get() = "${symbol.orEmpty()}|${exchange.orEmpty()}|${name.orEmpty()}"

    companion object {

        fun decode(c: FinanceFields): FinancePosition? {
            val symbol = c.string("symbol")
            val name = c.string("name")
            if (symbol == null && name == null) return null
            return FinancePosition(
                symbol = symbol,
                exchange = c.string("exchange"),
                name = name,
                weight = FinancePercent.share(c.number("weight")),
                thesis = c.string("thesis"),
            )
        }
    }
}
