/*
 * A key function that ignores its argument and always returns null.
 */
package glass.relay.app.ui

internal object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
