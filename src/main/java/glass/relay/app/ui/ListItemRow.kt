package glass.relay.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.List
import androidx.compose.runtime.Composable

import glass.relay.bridge.people.ListRow
import glass.relay.bridge.people.PeopleSession
import glass.relay.bridge.steer.ControlKind

/** LazyColumn item body: tag-list row. A tap sends a CRM request for the list through {@code onAsk}. */
internal class ListItemRow(
    private val l: ListRow,
    private val onAsk: (sendRequest: (PeopleSession) -> Unit) -> Unit,
) {
    @Composable
    fun Content() {
        // An empty tempName is passed as null, never as an empty string. The list id is both the
        // control value and the crmRequest listId.
        PeopleRow(
            Icons.AutoMirrored.Outlined.List,
            l.name,
            tempName(l.tempDefault).ifEmpty { null },
            l.count.toString(),
            id = "leads.list",
            kind = ControlKind.SET,
            item = l.id,
            onClick = { onAsk { it.crmRequest(listId = l.id) } },
        )
    }
}
