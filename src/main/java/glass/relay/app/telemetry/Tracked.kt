@file:JvmName("TrackedKt")

package glass.relay.app.telemetry

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxColors
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderColors
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchColors
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import glass.relay.bridge.diagnostics.AppEventTapStyle
import glass.relay.bridge.steer.ControlKind

/*
 * Material controls that are steer targets and record their use: each registers under its id and
 * ControlKind (see steerControl), and each press is recorded as a tap, or a change as a toggle,
 * named by its id before the handler runs. [item] tells apart the rows that share one id.
 */

@Composable
fun TrackedButton(
    id: String,
    kind: ControlKind,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    item: String? = null,
    enabled: Boolean = true,
    colors: ButtonColors = ButtonDefaults.buttonColors(),
    content: @Composable RowScope.() -> Unit,
) {
    val press = tapped(id, kind, AppEventTapStyle.Button, onClick)
    Button(press, modifier.steerControl(id, kind, item, enabled, press), enabled, colors = colors, content = content)
}

@Composable
fun TrackedOutlinedButton(
    id: String,
    kind: ControlKind,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    item: String? = null,
    enabled: Boolean = true,
    colors: ButtonColors = ButtonDefaults.outlinedButtonColors(),
    content: @Composable RowScope.() -> Unit,
) {
    val press = tapped(id, kind, AppEventTapStyle.Button, onClick)
    OutlinedButton(press, modifier.steerControl(id, kind, item, enabled, press), enabled, colors = colors, content = content)
}

@Composable
fun TrackedTextButton(
    id: String,
    kind: ControlKind,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    item: String? = null,
    enabled: Boolean = true,
    colors: ButtonColors = ButtonDefaults.textButtonColors(),
    content: @Composable RowScope.() -> Unit,
) {
    val press = tapped(id, kind, AppEventTapStyle.Flat, onClick)
    TextButton(press, modifier.steerControl(id, kind, item, enabled, press), enabled, colors = colors, content = content)
}

@Composable
fun TrackedSwitch(
    id: String,
    kind: ControlKind,
    checked: Boolean,
    onCheckedChange: ((Boolean) -> Unit)?,
    modifier: Modifier = Modifier,
    item: String? = null,
    enabled: Boolean = true,
    thumbContent: (@Composable () -> Unit)? = null,
    colors: SwitchColors = SwitchDefaults.colors(),
) {
    val change = onCheckedChange?.let { toggled(id, it) }
    Switch(
        checked, change, modifier.steerControl(id, kind, item, enabled, change?.let { { it(!checked) } }),
        thumbContent, enabled, colors,
    )
}

@Composable
fun TrackedCheckbox(
    id: String,
    kind: ControlKind,
    checked: Boolean,
    onCheckedChange: ((Boolean) -> Unit)?,
    modifier: Modifier = Modifier,
    item: String? = null,
    enabled: Boolean = true,
    colors: CheckboxColors = CheckboxDefaults.colors(),
) {
    val change = onCheckedChange?.let { toggled(id, it) }
    Checkbox(checked, change, modifier.steerControl(id, kind, item, enabled, change?.let { { it(!checked) } }), enabled, colors)
}

/** A slider records one tap when a drag or step settles, not on every value it passes. */
@Composable
fun TrackedSlider(
    id: String,
    kind: ControlKind,
    value: Float,
    onValueChange: (Float) -> Unit,
    modifier: Modifier = Modifier,
    item: String? = null,
    enabled: Boolean = true,
    valueRange: ClosedFloatingPointRange<Float> = 0f..1f,
    steps: Int = 0,
    onValueChangeFinished: (() -> Unit)? = null,
    colors: SliderColors = SliderDefaults.colors(),
) {
    val settled = tapped(id, kind, AppEventTapStyle.Plain) { onValueChangeFinished?.invoke() }
    Slider(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.steerControl(id, kind, item, enabled, null),
        enabled = enabled,
        valueRange = valueRange,
        steps = steps,
        onValueChangeFinished = settled,
        colors = colors,
    )
}

@Composable
fun TrackedDropdownMenuItem(
    id: String,
    kind: ControlKind,
    text: @Composable () -> Unit,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    item: String? = null,
    leadingIcon: (@Composable () -> Unit)? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    enabled: Boolean = true,
) {
    val press = tapped(id, kind, AppEventTapStyle.Menu, onClick)
    DropdownMenuItem(
        text, press, modifier.steerControl(id, kind, item, enabled, press),
        leadingIcon, trailingIcon, enabled,
    )
}
