package glass.relay.bridge.glasses

/**
 * One advertisement heard while pairing. [name] may be null.
 */
data class HeardPair(val address: String, val name: String?, val rssi: Int)
