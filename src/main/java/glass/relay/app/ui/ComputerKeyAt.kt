/*
 * Maps a list index to its item's key by applying key.
 */
package glass.relay.app.ui

private class ComputerKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any { override fun invoke(i: Int): Any = key(items[i]) }
