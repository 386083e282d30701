/*
 * Maps a lazy-layout index to the content type of the item there.
 */
package glass.relay.app.ui

public class FootageScreenContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index]) 
}
