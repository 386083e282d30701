package glass.relay.app.ui

/*
 * A key function that ignores its argument and always returns null.
 */

internal object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
