package glass.relay.bridge.finance

/** A spending category the user can file a transaction under. */
data class FinanceCategoryChoice(val key: String, val label: String) {
    companion object {
        fun decode(value: Any?): FinanceCategoryChoice? {
            val c = FinanceFields.of(value) ?: return null
            // An entry without a key is dropped. A missing label is made from the key instead.
            val key = c.string("key") ?: return null
            return FinanceCategoryChoice(key = key, label = c.string("label") ?: FinanceFormat.humanised(key))
        }
    }
}
