package glass.relay.bridge.glasses

/** One photo from the glasses: its bytes and MIME type. Equality is by content. */
class GlassesPhoto(val data: ByteArray, val mime: String) {
    /**
     * ByteArray's own equals compares identity, hence contentEquals here and contentHashCode in
     * hashCode.
     */
    override fun equals(other: Any?): Boolean =
        other is GlassesPhoto && other.mime == mime && other.data.contentEquals(data)

    override fun hashCode(): Int = mime.hashCode() * 31 + data.contentHashCode()
}
