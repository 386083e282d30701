/*
 * Turns a per-item content type function into one that takes a list index and reads the item
 * there.
 */
package glass.relay.app.ui

class FirstItemType<T>(private val contentType: (T) -> Any?, private val items: List<T>) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
