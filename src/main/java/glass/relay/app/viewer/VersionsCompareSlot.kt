/*
 * Draws a full-width pill button that reads the shared picks state and writes the shared comparing
 * state. Each recomposition derives one nullable pair from the current picks through
 * Viewer.ordered. That single value drives the enabled flag, the label and the text alpha, so the
 * three always agree.
 */
package glass.relay.app.viewer

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import glass.relay.app.R
import glass.relay.app.telemetry.tapClickable
import glass.relay.app.ui.Palette
import glass.relay.app.ui.RelayType
import glass.relay.bridge.steer.ControlKind
import glass.relay.bridge.viewer.Viewer

// Compare button at the bottom of the versions sheet: enabled once two
// versions are picked, and then opens the comparison of that ordered pair.
internal class VersionsCompareSlot(
    private val picks: MutableState<List<Int>>,
    private val comparing: MutableState<(Pair<Int, Int>)?>,
) {

    /**
     * As an extension on AnimatedVisibilityScope, Content can only be called inside an
     * animated-visibility content block.
     */
    @Composable
    fun AnimatedVisibilityScope.Content() {
        // Reading picks.value during composition subscribes this button to it, so changing the
        // picks recomposes it and recomputes the pair.
        val chosen = picks.value
        val pair = Viewer.ordered(chosen)
        // onClick stores the pair captured in this composition, which is non-null whenever enabled
        // is true.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .padding(bottom = 16.dp)
                .heightIn(min = 52.dp)
                .clip(CircleShape)
                .background(Palette.ink)
                .tapClickable(
                    id = "viewer.versions.compare_pair",
                    kind = ControlKind.GO,
                    enabled = pair != null,
                    role = Role.Button,
                    onClick = { comparing.value = pair },
                ),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = if (pair != null) {
                    // The pair's two ints fill the string in order; for example, Pair(2, 5) passes
                    // 2 first and 5 second.
                    stringResource(R.string.viewer_compare_pair, pair.first, pair.second)
                } else {
                    // Without a pair, the prompt text is shown at half alpha so the button reads
                    // as inactive.
                    stringResource(R.string.viewer_pick_two)
                },
                color = Palette.ground.copy(
                    alpha = if (pair != null) 1f else 0.5f,
                ),
                style = RelayType.button,
            )
        }
    }
}
