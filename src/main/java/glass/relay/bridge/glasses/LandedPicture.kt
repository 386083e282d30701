package glass.relay.bridge.glasses

/**
 * A picture that landed from the glasses: [data] in full and [shown] for the
 * screen, which is [data] itself when no smaller copy is given.
 */
class LandedPicture(
    val data: ByteArray,
    shown: ByteArray? = null,
    val mime: String = "image/jpeg",
) {
    /**
     * Without a smaller copy this is the same array as data, so forBox tests it twice.
     */
    val shown = shown ?: data

    /**
     * The bytes for the box: [data] if it is non-empty and small enough,
     * otherwise [shown] under the same test, otherwise null.
     */
    val forBox: ByteArray?
        get() = data.takeIf { it.isNotEmpty() && it.size <= MOST_FOR_BOX }
            ?: shown.takeIf { it.isNotEmpty() && it.size <= MOST_FOR_BOX }

    /**
     * Arrays are compared by content, so two pictures with equal bytes and mime are equal.
     * hashCode uses the same three fields.
     */
    override fun equals(other: Any?) =
        other is LandedPicture && other.mime == mime &&
            other.data.contentEquals(data) && other.shown.contentEquals(shown)

    override fun hashCode() = 31 * (31 * mime.hashCode() + data.contentHashCode()) + shown.contentHashCode()

    companion object {
        // Largest picture, in bytes, that goes to the box.
        const val MOST_FOR_BOX = 340_000
    }
}
