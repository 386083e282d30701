/*
 * Renders one person row as a selectable line, and clicking it writes that row's id into the
 * shared chosen state. The remembered click handler is rebuilt only when the row changes, and the
 * index must be valid for items.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import glass.relay.bridge.people.PersonRow
import glass.relay.bridge.steer.ControlKind

@Composable
fun MergeDialogItem(scope: LazyItemScope, i: Int, items: List<PersonRow>, chosen: MutableState<String?>) {
  val row = items[i]
  Divided {
    PersonLine(
        name = row.displayName,
        line = row.line,
        known = row.known,
        id = "person.merge.choose",
        kind = ControlKind.SET,
        item = row.id,
        onClick = remember(row) { { chosen.value = row.id } },
    )
  }
}
