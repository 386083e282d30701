/*
 * Content-type function that returns null for any item passed to it.
 */
package glass.relay.app.ui

private object MachineJoinItemsDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
