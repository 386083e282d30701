/*
 * Key function that returns null for any argument it is given.
 */
package glass.relay.app.ui

object BoardItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
