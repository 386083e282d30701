package glass.relay.bridge.conversation

/**
 * A pay card's amount: integer [minor] units and a [currency] code.
 */
data class IntentAmount(val minor: Long, val currency: String)
