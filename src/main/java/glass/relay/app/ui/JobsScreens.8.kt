package glass.relay.app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import glass.relay.bridge.jobs.JobStatus

@Composable
private fun StatusLine(status: JobStatus, success: Boolean) {
    val label = statusText(status)
    Row(
        // Merge the children so the row is read as a single status item.
        modifier = Modifier.semantics(mergeDescendants = true) {},
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(modifier = Modifier.size(24.dp), contentAlignment = Alignment.Center) {
            // SuccessMark stays composed even when success is false, so its 200 ms fade-out can
            // still play; only its visibility flips.
            SuccessMark(visible = success)
            if (!success) {
                // The turning glyph is added only while not successful; during the check's exit
                // fade both share the centred 24 dp box.
                TurningIcon(
                    statusGlyph(status),
                    if (status.isFault) Palette.live else Palette.inkMid,
                    status.turns,
                )
            }
        }
        // Same fault colour as the glyph; one line with ellipsis keeps the row height fixed.
        Text(
            text = label,
            style = RelayType.body,
            color = if (status.isFault) Palette.live else Palette.inkMid,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Animated mark shown in the status box on success.
 */
@Composable
private fun SuccessMark(visible: Boolean) {
    val reduceMotion = reduceMotion()
    AnimatedVisibility(
        visible = visible,
        enter = fadeIn(tween(240)) +
            if (reduceMotion) {
                // With reduced motion the check only fades in over 240 ms, with no scale-up from
                // 0.9.
                EnterTransition.None
            } else {
                scaleIn(initialScale = 0.9f, animationSpec = tween(240))
            },
        exit = fadeOut(tween(200)),
    ) {
        // No content description, because the merged row already reads the status label aloud.
        Icon(
            imageVector = Icons.Filled.Check,
            contentDescription = null,
            tint = Palette.inkSoft,
            modifier = Modifier.size(STATUS_GLYPH_SIZE),
        )
    }
}
