@file:JvmName("TapModifiersKt")

package glass.relay.app.telemetry

import androidx.compose.foundation.Indication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import glass.relay.bridge.diagnostics.AppEventTapStyle
import glass.relay.bridge.steer.ControlKind

/**
 * The tap family: Compose's click modifiers, each of which also registers the control for
 * steering under [id] and [kind] (see [steerControl]) and records every use as a tap named [id]
 * before the handler runs (see [tapped]).
 *
 * [item] tells apart the rows of a list that share one [id]. [label] is the action's spoken name
 * and [contentDescription], when given, names the element itself.
 */
fun Modifier.tapClickable(
    id: String,
    kind: ControlKind,
    item: String? = null,
    enabled: Boolean = true,
    label: String? = null,
    contentDescription: String? = null,
    role: Role? = null,
    style: AppEventTapStyle = AppEventTapStyle.Button,
    interactionSource: MutableInteractionSource? = null,
    indication: Indication? = null,
    onClick: () -> Unit,
): Modifier {
    val press = tapped(id, kind, style, onClick)
    val click = if (interactionSource != null || indication != null) {
        Modifier.clickable(interactionSource, indication, enabled = enabled, onClickLabel = label, role = role, onClick = press)
    } else {
        Modifier.clickable(enabled = enabled, onClickLabel = label, role = role, onClick = press)
    }
    return steerControl(id, kind, item, enabled, press).described(contentDescription).then(click)
}

/** [tapClickable] with a long press as well; the long press is recorded under the same [id]. */
fun Modifier.tapCombinedClickable(
    id: String,
    kind: ControlKind,
    item: String? = null,
    enabled: Boolean = true,
    label: String? = null,
    contentDescription: String? = null,
    role: Role? = null,
    style: AppEventTapStyle = AppEventTapStyle.Button,
    interactionSource: MutableInteractionSource? = null,
    indication: Indication? = null,
    onLongClickLabel: String? = null,
    onLongClick: (() -> Unit)? = null,
    onClick: () -> Unit,
): Modifier {
    val press = tapped(id, kind, style, onClick)
    val longPress = onLongClick?.let { tapped(id, kind, style, it) }
    val click = if (interactionSource != null || indication != null) {
        Modifier.combinedClickable(
            interactionSource, indication, enabled = enabled, onClickLabel = label, role = role,
            onLongClickLabel = onLongClickLabel, onLongClick = longPress, onClick = press,
        )
    } else {
        Modifier.combinedClickable(
            enabled = enabled, onClickLabel = label, role = role,
            onLongClickLabel = onLongClickLabel, onLongClick = longPress, onClick = press,
        )
    }
    return steerControl(id, kind, item, enabled, press).described(contentDescription).then(click)
}

/** An on/off control: a change is recorded as a toggle named [id] with its new value. */
fun Modifier.tapToggleable(
    id: String,
    kind: ControlKind,
    value: Boolean,
    item: String? = null,
    enabled: Boolean = true,
    role: Role? = null,
    onValueChange: (Boolean) -> Unit,
): Modifier {
    val change = toggled(id, onValueChange)
    return steerControl(id, kind, item, enabled) { change(!value) }
        .then(Modifier.toggleable(value = value, enabled = enabled, role = role, onValueChange = change))
}

/** One choice of a group: choosing it is recorded as a tap named [id]. */
fun Modifier.tapSelectable(
    id: String,
    kind: ControlKind,
    selected: Boolean,
    item: String? = null,
    enabled: Boolean = true,
    role: Role? = null,
    style: AppEventTapStyle = AppEventTapStyle.Row,
    onClick: () -> Unit,
): Modifier {
    val press = tapped(id, kind, style, onClick)
    return steerControl(id, kind, item, enabled, press)
        .then(Modifier.selectable(selected = selected, enabled = enabled, role = role, onClick = press))
}

/** Wraps [onChange] so that every change records a toggle named [id] first. */
internal fun toggled(id: String, onChange: (Boolean) -> Unit): (Boolean) -> Unit = { on ->
    Taps.toggled(id, on)
    onChange(on)
}

private fun Modifier.described(description: String?): Modifier =
    if (description == null) this else semantics { contentDescription = description }
