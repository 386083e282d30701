package glass.relay.bridge.conversation

/** a position: the [number]th place of [of]. */
data class LivePlace(val number: Int, val of: Int)
