/*
 * Decodes one holding row from FinanceFields, rejecting rows with neither symbol nor name, and
 * exposes a display title plus a share count that hides cash and empty quantities.
 */
package glass.relay.bridge.finance

import java.util.Locale

/** One holding; decode skips rows with neither symbol nor name. */
data class FinanceHolding(
    val id: String,
    val symbol: String?,
    val name: String?,
    val isCash: Boolean,
    val quantity: Double?,
    val value: Double?,
    val currency: String
) {
    val title: String get() = symbol ?: name ?: ""

    /** Share count, null for cash or a zero or non-finite quantity. */
    val shares: Double?
        get() = if (isCash) null else quantity?.takeIf { it.isFinite() && it != 0.0 }

    companion object {
        fun decode(c: FinanceFields): FinanceHolding? {
            val symbol = c.string("symbol")
            val name = c.string("name")
            if (symbol == null && name == null) return null
            val account = c.string("account")
            // Without an id, the key joins account, symbol and name with bars, each missing part
            // becoming empty; symbol AAA alone gives "|AAA|".
            val id = c.string("id") ?: "${account.orEmpty()}|${symbol.orEmpty()}|${name.orEmpty()}"
            val isCash = FinanceFormat.word(c.string("class")) == "cash" || FinanceFormat.word(c.string("type")) == "cash"
            return FinanceHolding(id, symbol, name, isCash, c.number("quantity"), c.number("value"), c.string("currency")?.uppercase(Locale.ROOT).orEmpty())
        }
    }
}
