package glass.relay.bridge.door

/** One answer, whole. [header] matches names case-insensitively. */
class BoxResponse(
    val status: Int,
    val headers: Map<String, String>,
    val body: ByteArray,
) {
    /**
     * Only 2xx. A 204 is ok, while 304 is not.
     */
    val ok: Boolean get() = status in 200..299

    /**
     * If names differ only by case, the first entry found wins.
     */
    fun header(name: String): String? =
        headers.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value
}
