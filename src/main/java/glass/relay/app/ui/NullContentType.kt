/*
 * A content-type function that ignores its argument and returns null.
 */
package glass.relay.app.ui

private object NullContentType : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
