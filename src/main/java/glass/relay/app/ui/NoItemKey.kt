/*
 * A key function that gives null for any item.
 */
package glass.relay.app.ui

object NoItemKey : (Any?) -> Void?
{
	override fun invoke(item: Any?): Void? = null
}
