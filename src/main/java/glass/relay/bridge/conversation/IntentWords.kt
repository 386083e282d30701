package glass.relay.bridge.conversation

/** A label and the text that goes with it. */
data class IntentWords(val label: String, val text: String)
