/*
 * Gives each list index a key by calling key with the index and item.
 */
package glass.relay.app.ui

internal class ItemsIndexedKey4(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(index, items[index])
}
