/*
 * Turns a per-item key function into one that takes a list index and keys the item there.
 */
package glass.relay.app.ui

class FirstItemKey<T>(private val key: (T) -> Any, private val items: List<T>) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
