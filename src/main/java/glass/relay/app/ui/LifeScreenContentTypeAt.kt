/*
 * Turns an item-level content-type function into an index-based one by applying it to
 * items[index].
 */
package glass.relay.app.ui

private class LifeScreenContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
