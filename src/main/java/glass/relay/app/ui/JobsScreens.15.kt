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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PanTool
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.jobs.JobsStatus
import glass.relay.bridge.steer.ControlKind

@Composable
private fun AnswerField(value: String, onChange: (String) -> Unit) {
    Box(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .clip(RoundedCornerShape(22.dp))
            .background(Palette.lift)
            .padding(horizontal = 16.dp, vertical = 11.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        // BasicTextField has no placeholder, so this text is drawn beneath the field in the Box
        // and only while the value is empty.
        if (value.isEmpty()) {
            Text(
                stringResource(R.string.job_answer_placeholder),
                color = Palette.inkDim,
                maxLines = 1,
                style = RelayType.body,
            )
        }
        BasicTextField(
            value = value,
            onValueChange = onChange,
            modifier = Modifier.fillMaxWidth(),
            textStyle = RelayType.body.copy(color = Palette.ink),
            maxLines = 4,
            cursorBrush = SolidColor(Palette.ink),
        )
    }
}

/**
 * Compact jobs status row: a status dot when [showDot] is set, otherwise a hand
 * icon while a job is waiting or the working glyph. Tapping it calls [onOpen].
 */
@Composable
fun JobsStatusLine(status: JobsStatus, onOpen: () -> Unit, showDot: Boolean = false) {
    val openHint = stringResource(R.string.jobs_opens_running)
    val statusText = jobsStatusText(status)
    // The dot carries no text of its own, so when it is shown the spoken label uses the recording
    // wording around the status text.
    val a11yText = if (showDot) stringResource(R.string.status_recording_named, statusText) else statusText
    // Modifier order matters: clipping before tapClickable keeps the press feedback inside the
    // circle, and padding after it makes the padded area part of the tap target.
    Row(
        Modifier.clip(CircleShape).tapClickable(
            control = "session.jobs_status_line",
            kind = ControlKind.GO,
            hint = openHint,
            role = Role.Button,
            onActivate = onOpen,
        ).semantics(mergeDescendants = true) {
            // This description replaces what the merged children would read, so the whole row is
            // announced as a single label.
            contentDescription = a11yText
        }.padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        if (showDot) {
            StatusDot()
        } else {
            // Only Waiting gets the hand icon; every other status shows the working glyph.
            val icon = if (status is JobsStatus.Waiting) Icons.Outlined.PanTool else Glyph.working
            // The icon has no description of its own because the row label already covers it.
            Icon(icon, null, Modifier.size(14.dp), tint = Palette.inkMid)
        }
        Text(statusText, color = Palette.inkMid, style = RelayType.meta, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
