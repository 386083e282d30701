/*
 * Offers a full-width text button, at least 44 dp tall, that switches on the put-away view. The
 * MutableState comes from the caller, so setting it here changes what the caller shows. Tapping
 * only ever sets it to true. The tap handler is passed to tapClickable along with the screen name
 * and the SET control kind.
 */
package glass.relay.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn

import glass.relay.app.R
import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.steer.ControlKind

/** Tapping turns the put-away view on and passes `true` to [onAsk]. */
@Composable
private fun PutAwayToggle(
    showingPutAway: MutableState<Boolean>,
    onAsk: (Boolean) -> Unit,
) {
    // The padding comes after tapClickable, so the 12 dp above and below falls inside the tappable
    // area. The click lambda is remembered per state and callback.
    Text(
        stringResource(R.string.projects_show_put_away),
        style = RelayType.body,
        color = Palette.inkMid,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .tapClickable(
                "projects.projects_screen",
                ControlKind.SET,
                role = Role.Button,
                onClick = remember(showingPutAway, onAsk) {
                    { -> showingPutAway.value = true; onAsk(true); }
                },
            )
            .padding(vertical = 12.dp),
    )
}
