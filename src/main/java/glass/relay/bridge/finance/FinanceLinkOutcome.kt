package glass.relay.bridge.finance

import org.json.JSONObject

/** A finished link; [alreadyLinked] is true when the bank was already connected. */
data class FinanceLinkOutcome(
    val item: FinanceItem,
    val alreadyLinked: Boolean,
) {
    /** The line shown when the bank was already connected. Null when this was a fresh link. */
    fun alreadyLinkedLine(words: FinanceLinkWords): String? =
        if (alreadyLinked) words.alreadyConnected(item.title(words)) else null

    companion object {
        fun decode(result: FinanceResult): FinanceLinkOutcome? {
            if (!result.ok) return null
            val d = result.result as? JSONObject ?: return null
            // A missing item, a non-object item or an item without an id drops the whole outcome.
            val item = FinanceItem.decode(d.opt("item") as? JSONObject) ?: return null
            // Only a JSON boolean counts. A string "true" or a missing key reads as false.
            return FinanceLinkOutcome(item, alreadyLinked = d.opt("already_linked") as? Boolean ?: false)
        }
    }
}
