package glass.relay.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import glass.relay.app.telemetry.tapClickable
import glass.relay.app.telemetry.tapSelectable
import glass.relay.bridge.diagnostics.AppEventTapStyle
import glass.relay.bridge.steer.ControlKind

/** A capsule action on a card: [label] in ink on the surface, the steer control [id] of [kind]. */
@Composable
fun Action(label: String, id: String, kind: ControlKind, onClick: () -> Unit) {
    Box(
        Modifier
            .heightIn(min = 44.dp)
            .clip(CircleShape)
            .background(Palette.surface)
            .tapClickable(id, kind, role = Role.Button, style = AppEventTapStyle.Pill, onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = Palette.ink, style = RelayType.button)
    }
}

/**
 * A small capsule with a glyph and [label]. While [busy] it shows a spinner and takes no taps; a
 * chip that is not [enabled] is faded. [item] tells apart chips that share one [id].
 */
@Composable
fun ActionChip(
    icon: ImageVector,
    label: String,
    id: String,
    kind: ControlKind,
    busy: Boolean = false,
    enabled: Boolean = true,
    item: String? = null,
    onClick: () -> Unit,
) {
    Row(
        Modifier
            .heightIn(min = 36.dp)
            .alpha(if (enabled) 1f else 0.4f)
            .clip(CircleShape)
            .background(Palette.surface)
            .tapClickable(id, kind, item, enabled = enabled && !busy, role = Role.Button, style = AppEventTapStyle.Pill, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (busy) {
            CircularProgressIndicator(Modifier.size(16.dp), color = Palette.ink, strokeWidth = 2.dp)
        } else {
            Icon(icon, null, Modifier.size(16.dp), tint = Palette.ink)
        }
        Text(label, color = Palette.ink, style = RelayType.meta)
    }
}

/**
 * A row of equal segments, one per option; the [selected] one is filled in ink. Each segment is a
 * choice of the steer control [groupLabel] of [kind], told apart by its option.
 */
@Composable
fun <T> Segments(
    groupLabel: String,
    kind: ControlKind,
    options: List<T>,
    selected: T?,
    labelOf: @Composable (T) -> String,
    onSelected: (T) -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .clip(CircleShape)
            .background(Palette.surface)
            .padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        for (option in options) {
            val on = option == selected
            Box(
                Modifier
                    .weight(1f)
                    .heightIn(min = 40.dp)
                    .clip(CircleShape)
                    .background(if (on) Palette.ink else Palette.surface)
                    .tapSelectable(groupLabel, kind, on, option.toString().lowercase(), role = Role.RadioButton) { onSelected(option) },
                contentAlignment = Alignment.Center,
            ) {
                Text(labelOf(option), color = if (on) Palette.ground else Palette.ink, style = RelayType.meta, maxLines = 1)
            }
        }
    }
}

/** The one-line search field of a list: each edit hands the whole [text] to [onText]. */
@Composable
fun SearchField(text: String, onText: (String) -> Unit) {
    OutlinedTextField(
        value = text,
        onValueChange = onText,
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text(stringResource(android.R.string.search_go), color = Palette.inkDim) },
        leadingIcon = { Icon(Icons.Outlined.Search, null, tint = Palette.inkMid) },
        singleLine = true,
        textStyle = RelayType.body,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = Palette.ink,
            unfocusedBorderColor = Palette.line,
            cursorColor = Palette.ink,
        ),
    )
}
