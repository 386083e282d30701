/*
 * Adapts a two-argument key function into an index-only lookup by reading items[index].
 */
package glass.relay.app.ui

internal class AccountsPageKeyLambda(
    private val key: (Int, Any?) -> Any?,
    private val items: List<*>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(index, items[index])
}
