package glass.relay.bridge.conversation

// One labelled point: the word shown with it and the number to plot.
data class CardPoint(val label: String, val value: Double)
