package glass.relay.bridge.conversation

/** one pick option's label and its value. */
data class PickOption(val label: String, val value: Double)
