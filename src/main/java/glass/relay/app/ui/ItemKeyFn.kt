/*
 * Adapts an item-based key function to an index-based lookup over items.
 */
package glass.relay.app.ui

class ItemKeyFn(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {

    override fun invoke(index: Int): Any = key(items[index])
}
