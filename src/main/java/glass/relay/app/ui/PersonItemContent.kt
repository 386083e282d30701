/*
 * Renders one PersonRow as a tracked PersonLine control whose click passes the row's id to
 * onPerson; every row shares the control id "people.person" and is told apart by item.
 */
package glass.relay.app.ui

import androidx.compose.runtime.Composable
import glass.relay.bridge.people.PersonRow
import glass.relay.bridge.steer.ControlKind

internal class PersonItemContent(
    private val row: PersonRow,
    private val onPerson: (String) -> Unit,
) {
    @Composable
    operator fun invoke() {
        PersonLine(
            name = row.displayName,
            line = row.line,
            known = row.known,
            id = "people.person",
            kind = ControlKind.GO,
            item = row.id,
            onClick = { onPerson(row.id) },
        )
    }
}
