/*
 * A settings row that fills the width, stands at least 44dp tall and calls onReplay when tapped,
 * reporting the tap through tapClickable under a fixed id as an account-kind row button.
 */
package glass.relay.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.diagnostics.AppEventTapStyle
import glass.relay.bridge.steer.ControlKind

/**
 * Settings row that replays the whole setup flow when tapped.
 */
@Composable
internal fun ReplaySetupRow(onReplay: () -> Unit) {
    // Padding is applied after tapClickable, so the tap area covers the full row width, including
    // the 16dp side insets, and not just the text.
    Box(
        modifier = Modifier.fillMaxWidth()
            .heightIn(min = 44.dp)
            .tapClickable(
                id = "settings.setup_from_door",
                kind = ControlKind.ACCOUNT,
                style = AppEventTapStyle.Row,
                role = Role.Button,
                onClick = onReplay,
            )
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        // The label is vertically centred and start-aligned by the Box's contentAlignment.
        Text(
            text = stringResource(R.string.setup_replay_whole),
            color = Palette.inkMid,
            style = RelayType.meta,
        )
    }
}
