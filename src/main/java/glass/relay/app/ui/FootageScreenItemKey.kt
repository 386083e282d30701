/*
 * Derives a lazy-grid key from the item at an index.
 */
package glass.relay.app.ui

public class FootageScreenItemKey(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key.invoke(items[index]) 
}
