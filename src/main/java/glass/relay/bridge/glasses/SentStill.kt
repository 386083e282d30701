package glass.relay.bridge.glasses

/**
 * A still image the wearable sent: the request it answers, its MIME type and its size in bytes.
 */
data class SentStill(
    val requestId: String,
    val mime: String,
    val bytes: Int,
)
