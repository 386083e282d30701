/*
 * Builds each lazy-list key from the index and the item at it.
 */
package glass.relay.app.ui

public class FootageDetailKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<*>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key.invoke(index, items[index]) 
}
