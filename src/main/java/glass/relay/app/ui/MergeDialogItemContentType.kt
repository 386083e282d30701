/*
 * Adapts a per-item content-type function to index lookups over the given person rows.
 */
package glass.relay.app.ui

import glass.relay.bridge.people.PersonRow

class MergeDialogItemContentType(
  private val contentType: (Any?) -> Any?,
  private val items: List<PersonRow>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
