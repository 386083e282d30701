/*
 * Shows a job's browser frame full screen, with a close button drawn over it. When there is a job,
 * rememberBrowserFrame supplies the frame; when there is none, the given first frame is shown
 * unchanged. A null frame triggers onClose from an effect, so the caller may also get onClose from
 * a tap. New frames crossfade in, and the caption serves as the accessible label of the image box.
 */
package glass.relay.app.ui

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.steer.ControlKind
import kotlin.math.max

@Composable
internal fun JobFrameContent(
    job: String?,
    everyMs: Long,
    first: BrowserFrame?,
    keepsAsking: Boolean,
    onClose: () -> Unit,
    caption: String,
) {
    // Called even when job is null, so the composable calls stay the same on every pass; its
    // result is then discarded.
    val polled = rememberBrowserFrame(job, everyMs, first, keepsAsking)
    // Without a job there is nothing to poll, so the first frame is shown as is.
    val frame = if (job == null) first else polled
    // Keyed on whether the frame is null, not on the frame itself, so the effect restarts only
    // when that state flips and onClose runs once per switch to null.
    LaunchedEffect(frame == null) { if (frame == null) onClose() }
    Box(Modifier.fillMaxSize().background(Palette.ground)) {
        if (frame != null) {
            Column(
                Modifier.fillMaxSize().padding(horizontal = 20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The ratio is width over height, with the height floored at 1 to avoid dividing
                // by zero; a 1280x720 image gives about 1.78.
                Box(
                    Modifier.fillMaxWidth()
                        .aspectRatio(frame.image.width.toFloat() / max(1, frame.image.height))
                        .clip(RoundedCornerShape(20.dp))
                        .semantics { contentDescription = caption },
                ) {
                    // Keyed on the frame object, so each new frame fades in over 240 ms; the
                    // lambda draws the frame being faded (shown), not always the newest.
                    Crossfade(frame, animationSpec = tween(240), label = "frame") { shown ->
                        Image(shown.image, contentDescription = null, modifier = Modifier.fillMaxSize())
                    }
                }
                // Semantics are cleared so screen readers do not read the caption a second time
                // after the image box.
                Text(
                    caption,
                    Modifier.clearAndSetSemantics { },
                    color = Palette.inkMid,
                    style = RelayType.body,
                )
            }
        }
        val closeLabel = stringResource(R.string.preview_close)
        // Drawn after the column so it sits on top, and outside the null check so it stays
        // available when there is no frame.
        Box(
            Modifier.align(Alignment.TopEnd)
                .padding(top = 24.dp, end = 12.dp)
                .size(44.dp)
                .tapClickable(
                    id = "session.frame.job_frame_full_screen",
                    kind = ControlKind.GO,
                    label = closeLabel,
                    role = Role.Button,
                    onClick = onClose,
                )
                .semantics { contentDescription = closeLabel },
            contentAlignment = Alignment.Center,
        ) {
            // The icon has no description because the surrounding box already carries the close
            // label.
            Icon(
                Icons.Outlined.Close,
                contentDescription = null,
                tint = Palette.ink,
                modifier = Modifier.size(18.dp),
            )
        }
    }
}
