/*
 * Draws the trailing controls of a toggle row: a live dot, shown only when live is true, then a
 * TrackedSwitch with an empty thumb slot and colours from Palette.
 */
package glass.relay.app.ui

import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import glass.relay.app.telemetry.TrackedSwitch
import glass.relay.bridge.design.Appearance
import glass.relay.bridge.steer.ControlKind

/** An optional live dot and a tracked two-state switch. */
@Composable
internal fun ToggleRowContent(
    live: Boolean,
    id: String,
    kind: ControlKind,
    on: Boolean,
    onChange: (Boolean) -> Unit,
    enabled: Boolean,
) {
    // LiveDot always gets true here, because it is only called when live holds.
    if (live) LiveDot(live = true)
    TrackedSwitch(
        id = id,
        kind = kind,
        checked = on,
        onCheckedChange = onChange,
        thumbContent = {},
        enabled = enabled,
        colors = SwitchDefaults.colors(
            checkedThumbColor = Palette.ground,
            checkedTrackColor = Palette.ink,
            checkedBorderColor = Palette.ink,
            uncheckedThumbColor = if (LocalAppearance.current == Appearance.DARK) {
                // The unchecked thumb follows LocalAppearance: ink when it is DARK.
                Palette.ink
            } else {
                // Every other appearance gets a ground-coloured unchecked thumb.
                Palette.ground
            },
            uncheckedTrackColor = Palette.inkDim.copy(alpha = 0.4f),
            uncheckedBorderColor = Color.Transparent,
        ),
    )
}
