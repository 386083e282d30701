/*
 * Turns a loosely worded order status into a fixed set of states and gives each a
 * FinanceStatePill: Sent and Partial show as working, Filled as on, and everything else, including
 * Other, as off. Words are normalized by FinanceFormat.word before synonyms are matched, and
 * unknown words survive as Other with the normalized text.
 */
package glass.relay.bridge.finance

sealed interface FinanceOrderState {

    data object Sent : FinanceOrderState
    data object Partial : FinanceOrderState
    data object Filled : FinanceOrderState
    data object Rejected : FinanceOrderState
    data object Cancelled : FinanceOrderState
    data object Expired : FinanceOrderState

    data class Other(val word: String) : FinanceOrderState

    val pill: FinanceStatePill
        get() = when (this) {
            Sent,
            Partial -> FinanceStatePill.Working
            Filled -> FinanceStatePill.On
            else -> FinanceStatePill.Off
        }

    companion object {

        fun read(word: String?): FinanceOrderState {
            // A null normalized word becomes empty, which reads as Sent.
            val key = FinanceFormat.word(word).orEmpty()
            return when (key) {
                "", "new", "open", "pending", "working", "queued", "accepted",
                "placed", "submitted" -> Sent

                "partial", "partialfill", "partiallyfilled", "partlyfilled" -> Partial

                "filled", "executed", "complete", "completed" -> Filled

                "rejected", "failed", "error" -> Rejected

                "canceled", "cancelled" -> Cancelled

                "expired" -> Expired

                else -> Other(key)
            }
        }
    }
}
