/*
 * Maps an index to its item's content type; out-of-range indexes throw.
 */
package glass.relay.app.ui

private class ThreadDmContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
