/*
 * Holds a broker order card built from a FinanceFields record, where decode maps the status text
 * onto the Status enum and copies the amounts and text fields across.
 */
package glass.relay.bridge.finance

import java.util.Locale

/** The broker order card. */
data class FinanceOrder(
    val shares: Double? = null,
    val price: Double? = null,
    val value: Double? = null,
    val currency: String = "",
    val status: Status = Status.Unknown,
    val broker: String? = null,
    val sentence: String? = null,
    val note: String? = null,
) {
    enum class Status {
        Drafted, PlaceItYourself, TooSmall, Expired, Unconfirmed, Placed, PartiallyFilled, Filled, Rejected, Cancelled, Unknown
    }

    companion object {
        fun decode(c: FinanceFields): FinanceOrder {
            // The status text goes through FinanceFormat.word before matching, and any missing or
            // unmatched value falls to Unknown; both spellings of cancelled give Cancelled.
            val status = when (FinanceFormat.word(c.string("status"))) {
                "drafted" -> Status.Drafted
                "placeityourself" -> Status.PlaceItYourself
                "toosmall" -> Status.TooSmall
                "expired" -> Status.Expired
                "unconfirmed" -> Status.Unconfirmed
                "placed" -> Status.Placed
                "partiallyfilled" -> Status.PartiallyFilled
                "filled" -> Status.Filled
                "rejected" -> Status.Rejected
                "cancelled", "canceled" -> Status.Cancelled
                else -> Status.Unknown
            }
            return FinanceOrder(
                shares = c.number("shares"),
                price = c.number("price"),
                value = c.number("value"),
                currency = c.string("currency")?.uppercase(Locale.ROOT) ?: "",
                status = status,
                broker = FinanceFormat.word(c.string("broker")),
                sentence = c.string("sentence"),
                note = c.string("note"),
            )
        }
    }
}
