/*
 * Decodes the index a holding is measured against from wire fields, taking its change from the
 * "return" field and preferring the name over the symbol as its title.
 */
package glass.relay.bridge.finance

/** The index a holding is measured against. */
data class FinanceBenchmark(val symbol: String?, val name: String?, val change: Double?) {
    val title: String get() = name ?: symbol.orEmpty()

    companion object {
        fun decode(c: FinanceFields): FinanceBenchmark? {
            val symbol = c.string("symbol")
            val name = c.string("name")
            // With neither a symbol nor a name present, there is no benchmark, so decoding yields
            // null rather than an untitled one.
            if (symbol == null && name == null) return null
            return FinanceBenchmark(symbol, name, c.number("return"))
        }
    }
}
