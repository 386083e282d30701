package glass.relay.bridge.life

/**
 * A store query — search text, one category, and whether to list installed apps only.
 */
data class StoreQuery(
    val text: String = "",
    val category: String = "",
    val installedOnly: Boolean = false,
) {
    /** Equality ignoring whitespace at the edges of the text. */
    fun matches(other: StoreQuery): Boolean =
        text.trim() == other.text.trim() &&
            category == other.category &&
            installedOnly == other.installedOnly
}
