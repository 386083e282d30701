/*
 * Renders one waiting entry as a tappable people row, whose subtitle combines the entry's own line
 * with the shared window text, and whose badge appears only when the entry is due.
 */
package glass.relay.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import glass.relay.app.R
import glass.relay.bridge.people.WaitingRow
import glass.relay.bridge.steer.ControlKind

/** LazyColumn item body: waiting row. A tap hands the person id to {@code onPerson}. */
internal class WaitingItemRow(
    private val w: WaitingRow,
    private val window: String,
    private val onPerson: (String) -> Unit,
) {
    @Composable
    fun Content() {
        // For example, a line of "Call back" with a window of "3d" gives "Call back · 3d", while
        // an empty line gives just "3d".
        PeopleRow(
            peopleGlyph(w.glyph), w.displayName,
            listOfNotNull(w.line.ifEmpty { null }, window).joinToString(" · ").ifEmpty { null },
            if (w.why == "due") stringResource(R.string.crm_due) else null,
            id = "leads.waiting",
            kind = ControlKind.GO,
            item = w.personId,
            onClick = { onPerson(w.personId) },
        )
    }
}
