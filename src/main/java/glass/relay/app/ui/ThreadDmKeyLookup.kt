/*
 * Maps an index to its item's key via the key function.
 */
package glass.relay.app.ui

private class ThreadDmKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = key(items[p1])
}
