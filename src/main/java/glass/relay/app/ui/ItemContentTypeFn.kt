/*
 * Adapts an item-based content-type function to an index-based lookup over items.
 */
package glass.relay.app.ui

class ItemContentTypeFn(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(items[index])
}
