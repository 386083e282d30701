/*
 * Turns an item-level key function into an index-based one over items.
 */
package glass.relay.app.ui

private class LifeScreenKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
