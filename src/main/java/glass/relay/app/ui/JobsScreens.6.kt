package glass.relay.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.PanTool
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.jobs.RunningWork
import glass.relay.bridge.jobs.SessionRunState
import glass.relay.bridge.jobs.WorkAge
import glass.relay.bridge.steer.ControlKind

// One row of the work list: session title, run state and machine, and how long ago the
// session was active. The row is tappable only when the work opens.
@Composable
private fun WorkListRow(work: RunningWork, nowMs: Long, onClick: () -> Unit) {
    val session = work.session
    // Every state other than Waiting is shown as working.
    val waiting = session.state == SessionRunState.Waiting
    val action = stringResource(if (waiting) R.string.job_waiting_on_you else R.string.job_working)
    // A null machine leaves the machine name out of the meta line entirely.
    val machineName = when (val m = work.machine) {
        null -> null
        RunningWork.Machine.YourAI -> stringResource(R.string.jobs_your_ai)
        is RunningWork.Machine.Named -> m.name
    }
    // Padding comes after the click modifier, so the touch area includes it. The 44dp minimum
    // applies inside the padding, so the row is at least 60dp tall.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (work.opens) Modifier.tapClickable("session.work_list_row", ControlKind.GO, work.id, role = Role.Button, onClick = onClick) else Modifier)
            .padding(horizontal = 24.dp, vertical = 8.dp)
            .heightIn(min = 44.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no description because the meta line already states whether the work is
        // waiting or working.
        Icon(
            imageVector = if (waiting) Icons.Outlined.PanTool else Glyph.working,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = Palette.inkMid,
        )
        // Weight gives the text column all the width the age and chevron leave, so long titles
        // ellipsize instead of pushing those off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = session.title,
                style = RelayType.rowTitle,
                color = Palette.ink,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The middle dot joins the state and the machine, as in "action · machine name".
            Text(
                text = if (machineName == null) action else "$action \u00b7 $machineName",
                style = RelayType.meta,
                color = Palette.inkMid,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Time since last activity, shown compactly and read out in full by accessibility services.
        WorkAge.of(session.lastActiveMs, nowMs)?.let { age ->
            val spoken = ageSpoken(age)
            Text(
                text = ageText(age),
                style = RelayType.body.copy(fontFamily = FontFamily.Monospace),
                color = Palette.inkMid,
                modifier = Modifier.semantics { contentDescription = spoken },
            )
        }
        // The chevron shows under the same condition that makes the row clickable.
        if (work.opens) {
            Icon(
                imageVector = Icons.AutoMirrored.Outlined.KeyboardArrowRight,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = Palette.inkMid,
            )
        }
    }
}
