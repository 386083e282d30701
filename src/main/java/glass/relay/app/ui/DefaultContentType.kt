/*
 * Answers null as the content type of every item, whatever its value.
 */
package glass.relay.app.ui

public object DefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
