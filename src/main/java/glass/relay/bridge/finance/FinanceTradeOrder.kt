package glass.relay.bridge.finance

import java.util.Locale
import kotlin.math.abs

/** One order as decoded from the finance payload. */
data class FinanceTradeOrder(
    val id: String,
    val symbol: String,
    val side: String?,
    val quantity: Double?,
    val filled: Double?,
    val price: Double?,
    val averagePrice: Double?,
    val currency: String,
    val state: FinanceOrderState,
    val reason: String?,
) {
    /**
     * Exact, case-sensitive match, so a null or any other side makes both isBuy and isSell false.
     */
    val isBuy: Boolean get() = side == "buy"
    val isSell: Boolean get() = side == "sell"

    /** The average price, else the order price, formatted in the order's
     *  currency. `null` when neither is known. */
    fun priceText(locale: Locale = Locale.getDefault()): String? {
        // A fill's average price wins over the order or limit price, so a filled limit order shows
        // what it actually paid.
        val value = averagePrice ?: price ?: return null
        return FinanceMoney.amount(value, currency, locale)
    }

    /** The `"filled of quantity"` pair for a partially-filled order, or null
     *  when the order isn't partial or either number is missing. */
    val partlyFilled: Pair<Double, Double>?
        get() {
            if (state != FinanceOrderState.Partial) return null
            val filledNow = filled ?: return null
            val total = quantity ?: return null
            return filledNow to total
        }

    /** The filled count once the order is filled, else the order's quantity.
     *  Null when missing, not finite or zero. */
    val shares: Double?
        get() {
            // A filled order reports its filled count, falling back to quantity when no fill count
            // was sent.
            val s = if (state == FinanceOrderState.Filled) (filled ?: quantity) else quantity
            // Rejects NaN, infinities, zero and -0.0; a nonzero negative count passes through
            // unchanged.
            if (s == null || !s.isFinite() || abs(s) <= 0) return null
            return s
        }

    /**
     * A reason sent on any non-rejected order is not surfaced here.
     */
    val rejection: String? get() = if (state == FinanceOrderState.Rejected) reason else null

    companion object {
        fun decode(c: FinanceFields): FinanceTradeOrder? {
            // An order without an id or symbol yields null rather than a partial order.
            val id = c.string("id") ?: return null
            val symbol = c.string("symbol", "ticker") ?: return null
            return FinanceTradeOrder(
                id = id,
                symbol = symbol,
                side = FinanceFormat.word(c.string("side", "action")),
                quantity = c.number("quantity", "units"),
                filled = c.number("filled", "filled_quantity", "filled_units"),
                price = c.number("price", "limit_price"),
                averagePrice = c.number("average_price", "avg_price", "fill_price"),
                currency = c.string("currency")?.uppercase().orEmpty(),
                state = FinanceOrderState.read(c.string("state", "status")),
                reason = c.string("reason", "error", "rejection_reason", "message"),
            )
        }
    }
}
