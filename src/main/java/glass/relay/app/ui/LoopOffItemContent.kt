/*
 * Draws a full-height empty state for a lazy list item, picking its glyph and message from the
 * loop phase. Below that, a turn-on control and a retry control appear when the phase allows them.
 * While the session state shows that action in progress, a working indicator takes the control's
 * place. Any session fault is shown last. Callers invoke the instance with the item's
 * LazyItemScope.
 */
package glass.relay.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ReportProblem
import androidx.compose.material.icons.outlined.Stairs
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.bridge.goals.GoalsSession
import glass.relay.bridge.goals.LoopPhase
import glass.relay.bridge.steer.ControlKind

/** A loop that is off, offline, unavailable or failed. The reason says why,
 *  and a control offers the way back when the phase allows one. */
internal class LoopOffItemContent(
    private val phase: LoopPhase,
    private val state: GoalsSession.State,
    private val onTurnOn: () -> Unit,
    private val onRetry: () -> Unit,
) {
  @Composable
  operator fun invoke(item: LazyItemScope) {
    // Entering the item scope brings fillParentMaxHeight into reach, since it is a LazyItemScope
    // member.
    with(item) {
    // The height is 0.75 of the lazy list's viewport, and spacedBy with CenterVertically centers
    // the children in it with 24dp gaps.
    val modifier =
        Modifier.fillParentMaxHeight(0.75f).fillMaxWidth().padding(horizontal = 24.dp)
    Column(
        modifier,
        verticalArrangement = Arrangement.spacedBy(24.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      // Only Failed gets the problem glyph, and any phase not named in the when falls back to the
      // off message.
      EmptyState(
          glyph =
              if (phase == LoopPhase.Failed) Icons.Outlined.ReportProblem else Icons.Outlined.Stairs,
          line =
              when (phase) {
                LoopPhase.Offline -> R.string.loop_empty_offline
                LoopPhase.Unavailable -> R.string.loop_empty_unavailable
                LoopPhase.Failed -> R.string.loop_empty_failed
                else -> R.string.loop_empty_off
              },
      )
      // The turn-on and retry checks are independent, so a phase offering both would show both
      // controls.
      if (phase.offersTurningOn) {
        if (state.turningOn) GrowthWorking(R.string.loop_turning_on)
        else
            PillButton(
                text = stringResource(R.string.loop_turn_on),
                primary = true,
                enabled = true,
                onClick = onTurnOn,
                id = "goals.loop.turn_on",
                kind = ControlKind.CONSENT,
            )
      }
      if (phase.offersRetry) {
        if (state.retrying) GrowthWorking(R.string.loop_loading)
        else
            PillButton(
                stringResource(R.string.loop_try_again),
                true,
                true,
                onRetry,
                "goals.loop.try_again",
                ControlKind.SET,
            )
      }
      // The fault line shows whatever the phase and the in-progress flags are.
      state.fault?.let { GrowthFault(faultLine(it)) }
    }
    }
  }
}
