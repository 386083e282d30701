/*
 * Builds the reconnect row for a meeting screen, which shows nothing, a spinner with a waiting
 * message, or an error notice with a reconnect pill, chosen by the reconnect state passed in. The
 * footer-key mapping turns a text key into a string resource id. Only the reconnect pill calls
 * back to the caller, through onReconnect.
 */
package glass.relay.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.app.telemetry.TrackError
import glass.relay.bridge.meet.MeetReconnect
import glass.relay.bridge.steer.ControlKind

// Maps a footer key to its string resource; unknown keys fall back to "continue".
private fun footString(key: String): Int =
    when (key) {
        "meet_smarter_not_now" -> R.string.meet_smarter_not_now
        "meet_later_line" -> R.string.meet_later_line
        "meet_own_browser_line" -> R.string.meet_own_browser_line
        else -> R.string.meet_continue
    }

/**
 * The reconnect row. Rendered per [state] with a minimum height of 44dp. The two
 * causes are two notices: glasses and voice each get their own text.
 */
@Composable
private fun ReconnectRow(
    state: MeetReconnect.State,
    onReconnect: () -> Unit,
) {
    // Children are centered as a group with 12dp between them, and the 44dp minimum keeps the
    // row's height the same across states.
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        when (state) {
            // No children are composed here, but the row still takes its 44dp minimum height, so
            // the screen keeps the same layout when there is no reconnect state.
            MeetReconnect.State.None -> Unit
            is MeetReconnect.State.Reconnecting -> {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    color = Palette.inkMid,
                    strokeWidth = 2.dp,
                )
                Text(stringResource(R.string.meet_reconnecting), color = Palette.inkMid, style = RelayType.body)
            }

            is MeetReconnect.State.Offer -> {
                // Logs a telemetry event whenever the offer branch composes, which ties the event
                // to showing the notice rather than to the pill being clicked.
                TrackError("meet.reconnect_shown")
                Icon(
                    imageVector = Icons.Outlined.ErrorOutline,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = Palette.live,
                )
                // With weight(1f, fill = false), a long message can shrink to leave room for the
                // pill but never stretches past its own width.
                Text(
                    stringResource(
                        if (state.cause == MeetReconnect.Cause.GLASSES) {
                            R.string.meet_reconnect_glasses
                        } else {
                            R.string.meet_reconnect_voice
                        },
                    ),
                    color = Palette.live,
                    style = RelayType.body,
                    modifier = Modifier.weight(1f, fill = false),
                )
                // The 36dp pill fits inside the 44dp row.
                MeetPill(
                    stringResource(R.string.meet_reconnect),
                    false,
                    busy = false,
                    height = 36,
                    motion = ControlKind.CONSENT,
                    tag = "meet.reconnect",
                    onClick = onReconnect,
                )
            }
        }
    }
}
