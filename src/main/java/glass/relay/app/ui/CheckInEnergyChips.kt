/*
 * Draws the energy scale as rows of selectable chips tied to a shared draft state; each tap stores
 * the draft returned by tapEnergy, which recomposes the chips.
 */
package glass.relay.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import glass.relay.bridge.goals.LoopCheckInDraft
import glass.relay.bridge.goals.LoopWire
import glass.relay.bridge.steer.ControlKind

/** The energy scale as rows of five chips. */
@Composable
internal fun CheckInEnergyChips(draft: MutableState<LoopCheckInDraft>) {
    // chunked(5) gives rows of at most five, so a twelve-value scale yields rows of 5, 5 and 2,
    // and the short row's chips grow wider since each has weight 1f.
    LoopWire.ENERGY_SCALE.chunked(5).forEach { row ->
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            row.forEach { number ->
                Chip(
                    label = number.toString(),
                    selected = draft.value.energy == number,
                    kind = ControlKind.FIELD,
                    tag = "loop.checkin.energy",
                    subtitle = number.toString(),
                    modifier = Modifier.weight(1f),
                    onClick = { draft.value = draft.value.tapEnergy(number) },
                )
            }
        }
    }
}
