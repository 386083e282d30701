/*
 * Shows one grouped row with a repeat icon, the given rule text and a switch bound to a
 * caller-owned Boolean state, so toggling it updates whatever else reads that state.
 */
package glass.relay.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Repeat
import androidx.compose.material3.Icon
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import glass.relay.app.telemetry.TrackedSwitch
import glass.relay.bridge.steer.ControlKind

@Composable
internal fun EveryGroupItem(
    rule: String,
    everyDelegate: MutableState<Boolean>,
) {
    TxGroup {
        // The 44 dp minimum keeps the row's height steady when the rule text is short.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Icons.Outlined.Repeat,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = Palette.ink,
            )
            // Weight 1f hands the text all width left after the icon and switch, pinning the
            // switch to the row's end.
            Text(
                text = rule,
                modifier = Modifier.weight(1f),
                color = Palette.ink,
                style = RelayType.body,
            )
            // The switch keeps no state of its own: it shows everyDelegate.value and writes each
            // change straight back to it.
            TrackedSwitch(
                id = "finance.transaction.every",
                kind = ControlKind.FIELD,
                checked = everyDelegate.value,
                onCheckedChange = { everyDelegate.value = it },
                colors = SwitchDefaults.colors(
                    checkedThumbColor = Palette.ground,
                    checkedTrackColor = Palette.ink,
                ),
            )
        }
    }
}
