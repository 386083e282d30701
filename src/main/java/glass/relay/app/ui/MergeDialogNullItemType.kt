/*
 * A content-type function that ignores its item and always returns null.
 */
package glass.relay.app.ui

object MergeDialogNullItemType : (Any?) -> Nothing? {
  override fun invoke(item: Any?): Nothing? = null
}
