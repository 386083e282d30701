package glass.relay.bridge.finance

/**
 * One recorded step in an action: what was done, and when.
 */
data class FinanceActionStep(
    val id: String,
    val text: String,
    val at: Long?,
) {
    companion object {
        fun decode(c: FinanceFields): FinanceActionStep? {
            // A step with no text under any of these keys is dropped.
            val text = c.string("text", "step", "line", "what") ?: return null
            val at = c.instant("at", "time")
            // Untimed steps with equal text share an id, so "Paid" gives "Paid|0" for each.
            return FinanceActionStep(
                // Without an id, the text and time stand in for one.
                id = c.string("id") ?: "$text|${at ?: 0L}",
                text = text,
                at = at,
            )
        }
    }
}
