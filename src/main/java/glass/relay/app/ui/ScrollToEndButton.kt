/*
 * Draws a 44 dp round surface disc with the scroll-to-end icon centred, and a tap launches
 * ScrollToEndTask on the given scope. Content is an extension on AnimatedVisibilityScope, so it
 * can only be called inside an animated-visibility block. The same Still flag and ScrollState
 * given to the task decide whether it jumps or animates to the end.
 */
package glass.relay.app.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import glass.relay.app.R
import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.steer.ControlKind

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The scroll-to-end affordance inside the scroll-to-end animation scope.
 */
private class ScrollToEndButton(
    private val scope: CoroutineScope,
    private val still: Boolean,
    private val scroll: ScrollState,
) {
    @Composable
    fun AnimatedVisibilityScope.Content() {
        val description = stringResource(R.string.job_newest)
        // Clipping before the background makes the background fill a circle rather than a square.
        val disc = Modifier.size(44.dp).clip(CircleShape).background(Palette.surface)
        val dispatch = ControlKind.GO
        Box(
            disc.tapClickable(
                "session.job_conversation",
                dispatch,
                contentDescription = description,
                role = Role.Button,
            ) {
                // The click handler cannot suspend, so the scroll runs in a coroutine on the
                // scope. The end is read when the task runs.
                scope.launch { ScrollToEndTask(still, scroll).invoke() }
            }.semantics { contentDescription = description },
            contentAlignment = Alignment.Center,
        ) {
            // No description here, because the Box already carries one.
            Icon(Glyph.scrollToEnd, null, Modifier.size(18.dp), Palette.ink)
        }
    }
}
