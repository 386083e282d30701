/*
 * Maps a list index to a lazy-list content type; every index yields null.
 */
package glass.relay.app.ui

public class FootageDetailContentType(
    private val items: List<*>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
                            items[index]
                            return null
                        }
}
