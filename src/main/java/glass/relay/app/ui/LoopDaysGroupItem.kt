/*
 * Renders the loop turn-off control inside a DaysGroup, driven by the session state and by a fault
 * holder that it shares with its caller. Each click resets that holder before calling onTurn with
 * false.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PowerSettingsNew
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import glass.relay.app.R
import glass.relay.bridge.goals.GoalsSession
import glass.relay.bridge.goals.LoopResult
import glass.relay.bridge.steer.ControlKind

/** Row that turns the loop off; not clickable while a turn is in progress. */
internal class LoopDaysGroupItem(
    private val state: GoalsSession.State,
    private val onTurn: (Boolean) -> Unit,
    private val fault: MutableState<LoopResult.Failure?>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        DaysGroup {
            // When state.turningOn is true, takeUnless turns onClick into null and the value shows
            // the turning-off text. When it is false, value is null, and a click sets fault to
            // null and then calls onTurn(false).
            SettingsRow(
                icon = Icons.Outlined.PowerSettingsNew,
                title = stringResource(R.string.loop_turn_off),
                id = "loop.turn_off",
                kind = ControlKind.SET,
                value = if (state.turningOn) stringResource(R.string.loop_turning_off) else null,
                onClick = { fault.value = null; onTurn(false) }.takeUnless { state.turningOn },
            )
        }
    }
}
