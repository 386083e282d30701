/*
 * Shows a single navigation row inside a Group. Its click goes straight to onOpenDays, and it
 * carries a fixed id and the GO control kind. The row's trailing value is the localized "off" text
 * when the board's loopRowOff is true; otherwise the value is null and no trailing text is shown.
 */
package glass.relay.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Stairs
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import glass.relay.app.R
import glass.relay.bridge.goals.GoalsBoard
import glass.relay.bridge.steer.ControlKind

@Composable
internal fun BoardDaysRowGroup(
    board: GoalsBoard,
    onOpenDays: () -> Unit,
) {
    Group {
        SettingsRow(
            icon = Icons.Outlined.Stairs,
            title = stringResource(R.string.loop_your_days),
            id = "goals.your_days",
            kind = ControlKind.GO,
            onClick = onOpenDays,
            value = if (board.loopRowOff) stringResource(R.string.loop_off) else null,
        )
    }
}
