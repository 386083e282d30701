package glass.relay.bridge.link

/** A frame reported as expired, with its type and age. */
data class ExpiredFrame(val id: String, val type: String, val ageMs: Long)
