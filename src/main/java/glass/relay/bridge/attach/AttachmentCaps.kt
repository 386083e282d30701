package glass.relay.bridge.attach

/** How much may wait to be sent at once. */
object AttachmentCaps {
    /** Picks staged at most. */
    const val MAX_PICKS = 10

    /** The largest file sent, in bytes. */
    const val MAX_BYTES = 100L * 1024 * 1024

    /** How many more picks fit beside [staged]; never below zero. */
    fun room(staged: Int): Int = (MAX_PICKS - staged).coerceAtLeast(0)

    /** Whether a file of [bytes] may be sent. */
    fun fits(bytes: Long): Boolean = bytes in 0..MAX_BYTES
}
