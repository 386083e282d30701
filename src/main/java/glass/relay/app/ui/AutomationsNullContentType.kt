/*
 * Returns null for every item, so no item gets a content type.
 */
package glass.relay.app.ui

private object AutomationsNullContentType : (Any?) -> Any? {
    override fun invoke(index: Any?): Any? {
        return null
    }
}
