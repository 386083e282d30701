package glass.relay.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.accounts.ConnectorSignInRow
import glass.relay.bridge.steer.ControlKind

// Sign-in steps for a connector: the device code and a button that opens the
// sign-in page while waiting, otherwise the row's note if it has one.
@Composable
fun MeetSignInSteps(row: ConnectorSignInRow) {
    // Read here because the onClick lambda runs outside composition, where LocalContext cannot be
    // read.
    val context = LocalContext.current
    if (row.isWaiting()) {
        Column(
            modifier = Modifier.padding(start = 48.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (row.isDeviceCode()) {
                // Selectable so the user can copy the code; softWrap off and one line keep the
                // code from breaking mid-characters.
                SelectionContainer {
                    Text(
                        row.userCode,
                        color = Palette.ink,
                        softWrap = false,
                        maxLines = 1,
                        style = RelayType.headline.copy(fontFamily = FontFamily.Monospace),
                    )
                }
            }
            // With no openURL there is no button; a device-code row then shows the code alone.
            row.openURL?.let { url ->
                val label = if (row.isDeviceCode()) {
                    // When hostOf gives null, the label falls back to the generic sign-in page
                    // text instead of naming a host.
                    val host = hostOf(url)
                    stringResource(
                        R.string.accounts_open_host,
                        host ?: stringResource(R.string.accounts_the_sign_in_page),
                    )
                } else {
                    stringResource(R.string.accounts_sign_in_with, row.title)
                }
                // The minimum height of 44dp keeps the tap target usable even when the label is
                // short.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 44.dp)
                        .clip(CircleShape)
                        .background(Palette.lift)
                        .tapClickable(
                            id = "meet.signin.open",
                            kind = ControlKind.LEAVE,
                            uiKey = row.id.kind,
                            role = Role.Button,
                            onClick = { openSignIn(context, url) },
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        label,
                        color = Palette.ink,
                        style = RelayType.body.copy(fontWeight = FontWeight.Medium),
                    )
                }
            }
        }
    } else if (row.note.isNotEmpty()) {
        Text(
            row.note,
            modifier = Modifier.padding(start = 48.dp),
            color = Palette.inkMid,
            style = RelayType.meta,
        )
    }
}
