package glass.relay.app.ui

// Maps a list index to the key of the item at that index.
private class AutomationsItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * index must lie in 0 until items.size, or the lookup throws.
     */
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return key(item)
    }
}
