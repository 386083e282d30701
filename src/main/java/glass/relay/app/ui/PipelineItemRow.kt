package glass.relay.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.runtime.Composable

import glass.relay.bridge.people.PeopleSession
import glass.relay.bridge.people.PipelineSums
import glass.relay.bridge.steer.ControlKind

/** LazyColumn item body: pipeline stage, its sums joined with " · ". A tap sends a CRM request for the stage through
 *  {@code onAsk}. */
internal class PipelineItemRow(
    private val col: PipelineSums.Column,
    private val onAsk: (sendRequest: (PeopleSession) -> Unit) -> Unit,
) {
    @Composable
    fun Content() {
        // Sums ["a", "b"] give "a · b"; no sums give an empty string, passed as null. stage.wire
        // is both the control value and the crmRequest stage.
        PeopleRow(
            Icons.Outlined.Flag, stageName(col.stage.wire), col.sums.joinToString(" · ").ifEmpty { null },
            col.count.toString(),
            id = "leads.stage",
            kind = ControlKind.SET,
            item = col.stage.wire,
            onClick = { onAsk { it.crmRequest(stage = col.stage.wire) } },
        )
    }
}
