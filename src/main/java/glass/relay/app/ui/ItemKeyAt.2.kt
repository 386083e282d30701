/*
 * Turns a list index into the key of the item at that index.
 */
package glass.relay.app.ui

internal class ItemKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
