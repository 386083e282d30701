package glass.relay.app.ui

/**
 * An index outside items still throws, because the item is read.
 */
internal class AccountsPageContentTypeLambda(
    private val items: List<*>,
) : Function1<Int, Any?> {
    // Every row shares the same (null) content type; the item is still read.
    override fun invoke(index: Int): Any? = items[index]?.let { null }
}
