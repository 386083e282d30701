/*
 * Renders a tappable label that toggles the versions sheet in and out of pick mode, sharing the
 * picking flag and picked list with its caller through mutable state.
 */
package glass.relay.app.viewer

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.app.telemetry.tapClickable
import glass.relay.app.ui.Palette
import glass.relay.app.ui.RelayType
import glass.relay.bridge.steer.ControlKind
import glass.relay.bridge.viewer.WorkVersion

/** The versions sheet's compare toggle. */
@Composable
internal fun VersionsPickButton(
    shown: Int?,
    list: List<WorkVersion>,
    picking: MutableState<Boolean>,
    picks: MutableState<List<Int>>,
) {
    // The minimum height of 44 dp keeps the touch target large even when the label is short.
    Box(
        Modifier
            .heightIn(min = 44.dp)
            .tapClickable(
                "viewer.versions.compare",
                ControlKind.SET,
                role = Role.Button,
                onClick = remember(shown, list) {
                    {
                        // The flag flips first, so the next line reads its new value: entering
                        // seeds picks from startingPicks with the shown version and list, and
                        // leaving clears them.
                        picking.value = !picking.value
                        picks.value = if (picking.value) startingPicks(shown, list) else emptyList()
                    }
                },
            )
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The label reads the same flag, showing cancel while picking and compare otherwise.
        Text(
            stringResource(if (picking.value) R.string.viewer_cancel else R.string.viewer_compare),
            style = RelayType.button,
            color = Palette.ink,
        )
    }
}
