package glass.relay.app.ui

/**
 * Returns null for every index, so all rows share one content type.
 */
internal class ItemsIndexedContentType2(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The item is still read (index check), but no content type is given.
        items[index]
        return null
    }
}
