/*
 * Draws a 44dp tappable edit icon that sets the shared setup flag to true. It shows only when a
 * fitness day exists, is available, and the selected tab is not Training. Because tab.value is
 * read during composition, switching tabs recomposes it and shows or hides the button.
 */
package glass.relay.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import glass.relay.app.R
import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.fitness.FitnessState
import glass.relay.bridge.fitness.FitnessTab
import glass.relay.bridge.steer.ControlKind

/** Your details button; hidden on the Training tab. */
internal class FitnessSetupButtonContent(
    private val day: FitnessState?,
    private val setup: MutableState<Boolean>,
    private val tab: MutableState<FitnessTab>,
) {
@Composable
    fun Content() {
        // When day is null, day is unavailable, or the tab is Training, takeIf yields null and
        // nothing is emitted.
        day?.takeIf { it.available && tab.value != FitnessTab.Training }?.let {
                // Resolved once so the tap-tracking label and the accessibility description stay
                // identical.
                val detailsLabel = stringResource(R.string.fitness_your_details)
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .tapClickable("fitness.setup", ControlKind.GO, label = detailsLabel, role = Role.Button) { setup.value = true }
                        .semantics { contentDescription = detailsLabel },
                    contentAlignment = Alignment.Center,
                ) {
                    // Null description because the enclosing Box already supplies one, which
                    // avoids a duplicate screen-reader announcement.
                    Icon(Icons.Outlined.Edit, contentDescription = null, Modifier.size(20.dp), tint = Palette.ink)
                }
            }
    }
}
