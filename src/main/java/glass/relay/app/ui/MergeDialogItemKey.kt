/*
 * Turns a per-item key function into an index key over these rows.
 */
package glass.relay.app.ui

import glass.relay.bridge.people.PersonRow

class MergeDialogItemKey(
  private val key: (Any) -> Any,
  private val items: List<PersonRow>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}
