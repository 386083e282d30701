package glass.relay.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.steer.ControlKind

/**
 * A capsule with a single label: solid ink when [primary], an outline otherwise, faded while not
 * [enabled]. A [wide] pill spans the width it is given. [tag], [kind] and [detail] go with the tap.
 */
@Composable
fun Pill(
    label: String,
    primary: Boolean,
    enabled: Boolean,
    tag: String,
    kind: ControlKind,
    wide: Boolean = false,
    detail: String? = null,
    onClick: () -> Unit,
) {
    Box(
        Modifier
            .then(if (wide) Modifier.fillMaxWidth() else Modifier)
            .heightIn(min = 44.dp)
            .alpha(if (enabled) 1f else 0.4f)
            .clip(CircleShape)
            .background(if (primary) Palette.ink else Palette.ground)
            .then(if (primary) Modifier else Modifier.border(1.dp, Palette.line, CircleShape))
            .tapClickable(tag, kind, item = detail, enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = if (primary) Palette.ground else Palette.ink, style = RelayType.button)
    }
}
