/*
 * Key function that gives null for any item passed in.
 */
package glass.relay.app.ui

internal object DefaultItemKey : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
