package glass.relay.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.app.telemetry.TrackedDropdownMenuItem
import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.jobs.AgentSession
import glass.relay.bridge.steer.ControlKind

/**
 * This menu never changes the session itself; onSet receives the inverted approval value for the
 * caller to apply.
 */
@Composable
private fun SuperviseMenu(session: AgentSession, onSet: (Boolean) -> Unit) {
    // The open state is local and resets whenever this composable leaves composition.
    var open by remember { mutableStateOf(false) }
    // One resolved string feeds both the tap tracking label and the accessibility description,
    // keeping them identical.
    val label = stringResource(R.string.job_more)
    Box(
        Modifier
            .size(44.dp)
            .tapClickable("session.menu", ControlKind.SET, role = Role.Button, contentLabel = label) { open = true }
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        // The icon gets no content description of its own because the enclosing Box already
        // carries the label, so screen readers announce it once.
        Icon(Icons.Outlined.MoreHoriz, null, Modifier.size(18.dp), tint = Palette.ink)
        DropdownMenu(expanded = open, onDismissRequest = { open = false }, containerColor = Palette.raised) {
            // Closes the menu and flips the session's permission-approval setting.
            TrackedDropdownMenuItem(
                id = "session.supervise",
                kind = ControlKind.CONSENT,
                text = { Text(stringResource(R.string.job_supervise)) },
                onClick = { open = false; onSet(!session.approvePermissions) },
                trailingIcon = { SuperviseContent(session) }
            )
        }
    }
}
