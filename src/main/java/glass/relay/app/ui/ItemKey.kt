package glass.relay.app.ui

/**
 * The keys of a list read from its values.
 *
 * @constructor
 *
 * @param key The value behind a row's key
 * @param items The values
 */
private class ItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : Function1<Int, Any> {
    /**
     * Answers a row's key.
     */
    override fun invoke(p1: Int): Any = key(items[p1])
}
