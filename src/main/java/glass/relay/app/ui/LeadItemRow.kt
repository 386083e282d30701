package glass.relay.app.ui

import androidx.compose.runtime.Composable

import glass.relay.bridge.people.LeadRow
import glass.relay.bridge.steer.ControlKind

/** LazyColumn item body: lead row. A tap hands the person id to {@code onPerson}. */
internal class LeadItemRow(
    private val lead: LeadRow,
    private val onPerson: (String) -> Unit,
) {
    @Composable
    fun Content() {
        // personId is both the control value and the onPerson argument, so the two always name the
        // same person.
        PersonLine(
            lead.displayName,
            leadLine(lead.temp, lead.stage, lead.deal, lead.nextStep),
            false,
            id = "leads.lead",
            kind = ControlKind.GO,
            item = lead.personId,
            onClick = { onPerson(lead.personId) },
        )
    }
}
