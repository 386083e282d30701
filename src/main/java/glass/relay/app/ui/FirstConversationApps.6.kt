package glass.relay.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.bridge.meet.MeetProposal
import glass.relay.bridge.steer.ControlKind

// ══════════════════════════════════════════════════════════════════
// Shared row shape — every component's row presents as
// [ProposalMark, title/content column, trailing] on a 44dp min row.
// ══════════════════════════════════════════════════════════════════

@Composable
internal fun ConnectRowShape(
    proposal: MeetProposal,
    title: String,
    content: @Composable () -> Unit,
    trailing: @Composable () -> Unit,
) {
    // This is only a minimum, so rows whose content spans several lines grow taller than 44dp.
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ProposalMark(proposal)
        Column(
            modifier = Modifier.weight(1f).padding(horizontal = 12.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(title, color = Palette.ink, style = RelayType.rowTitle)
            content()
        }
        trailing()
    }
}

// ══════════════════════════════════════════════════════════════════
// Apps — connect pill for a proposal row.
// ══════════════════════════════════════════════════════════════════

@Composable
internal fun AppsConnect(
    proposal: MeetProposal,
    label: String?,
    onConnect: () -> Unit,
) = RowConnect(proposal.name, label, "meet.apps.connect", ControlKind.ACCOUNT, proposal.id, onConnect)

// ══════════════════════════════════════════════════════════════════
// Time back — connect pill for a proposal row.
// ══════════════════════════════════════════════════════════════════

@Composable
internal fun TimeBackConnect(
    proposal: MeetProposal,
    label: String?,
    onConnect: () -> Unit,
) = RowConnect(proposal.name, label, "meet.timeback.connect", ControlKind.ACCOUNT, proposal.id, onConnect)

/** The shared connect-pill behind [AppsConnect] and [TimeBackConnect]. `name` drives the
 *  accessibility label; when [label] is null the pill shows the default connect text. */
@Composable
private fun RowConnect(
    name: String,
    label: String?,
    tag: String,
    kind: ControlKind,
    proposalId: String,
    onConnect: () -> Unit,
) {
    // Resolved outside the semantics block because stringResource is composable and can only be
    // called during composition, not inside the semantics lambda.
    val connectDescription = stringResource(R.string.meet_apps_connect_name, name)
    MeetPill(
        text = label ?: stringResource(R.string.meet_apps_connect),
        primary = false,
        modifier = Modifier
            .heightIn(min = 44.dp)
            .semantics { contentDescription = connectDescription },
        loading = false,
        minHeightDp = 36,
        testTag = tag,
        kind = kind, proposalId = proposalId,
        onClick = onConnect,
    )
}

/** Small centered spinner sized to a 44dp row. */
@Composable
internal fun RowSpinner() {
    // The fixed 44dp box matches the row's minimum height, so a row holding the spinner keeps that
    // height. The 18dp indicator stays centered inside it.
    Box(Modifier.size(44.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            color = Palette.inkMid,
            strokeWidth = 2.dp,
        )
    }
}
