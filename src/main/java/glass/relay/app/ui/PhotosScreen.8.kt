package glass.relay.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.day.GlassesCopyCard
import glass.relay.bridge.day.PhotoRoll
import glass.relay.bridge.steer.ControlKind

/** Round bar button; the icon is dimmed while [active] is false. */
@Composable
private fun BarGlyph(
    vector: ImageVector,
    description: String,
    label: String,
    kind: ControlKind,
    active: Boolean,
    onClick: () -> Unit,
) {
    // Clipping before tapClickable keeps the press indication inside the 44 dp circle.
    Box(
        modifier = Modifier
            .size(44.dp)
            .clip(CircleShape)
            .tapClickable(
                control = label,
                kind = kind,
                toggleOn = active,
                description = description,
                role = Role.Button,
                onClick = onClick,
            )
            .semantics(mergeDescendants = false) {
                // The description sits on the button so assistive tools announce one labelled
                // control.
                this.contentDescription = description
            },
        contentAlignment = Alignment.Center,
    ) {
        // The icon has no description of its own, which keeps the label from being read twice.
        Icon(
            imageVector = vector,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = if (active) Palette.ink else Palette.inkDim,
        )
    }
}

// MARK: - Footer

/**
 * The copy row with its progress while a copy card exists; otherwise the
 * settings row when access is refused.
 */
@Composable
private fun Foot(
    copy: GlassesCopyCard?,
    percent: Int,
    autoSave: PhotoRoll.AutoSave,
    onCopy: () -> Unit,
    onCancel: () -> Unit,
    onSettings: () -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 20.dp, top = 16.dp, end = 20.dp, bottom = 8.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // The first slot is an AccessRow whose click does nothing.
        HoldsPlace(
            { AccessRow(onClick = {}) },
            {
                // A copy card takes precedence over refused access; when there is neither, this
                // slot draws nothing.
                if (copy != null) {
                    Column {
                        CopyRow(copy = copy, onCopy = onCopy, onCancel = onCancel)
                        // A null progress draws no line, so the copy row can show without a bar.
                        copy.progress(percent)?.let { ProgressLine(it.toDouble()) }
                    }
                } else if (autoSave.saysRefused) {
                    AccessRow(onClick = onSettings)
                }
            },
        )
    }
}
