package glass.relay.bridge.conversation

/**
 * What was pressed on a card, sent back up. `control` names the control that was touched, `item` which row or option (or null), `values` the values read off the fields, `decision` the intent row picked (or null).
 */
data class CardPress(
    val control: String,
    val item: String? = null,
    val values: Map<String, Any> = emptyMap(),
    val decision: String? = null,
) {
    companion object {
        /** The control name used when an intent row is picked. */
        const val INTENT = "intent"

        fun intent(decision: String): CardPress = CardPress(control = INTENT, decision = decision)
    }
}
