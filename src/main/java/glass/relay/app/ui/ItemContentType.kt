package glass.relay.app.ui

/**
 * The content types of a list resolved from its values.
 *
 * @constructor
 *
 * @param contentType The value behind a row's content type
 * @param items The values
 */
private class ItemContentType(
    private val contentType: (Any) -> Any,
    private val items: List<Any>,
) : Function1<Int, Any> {
    /**
     * Answers a row's content type.
     */
    override fun invoke(p1: Int): Any = contentType(items[p1])
}
