/*
 * Shows a segmented pace choice bound to a shared profile draft, with a caption beneath it.
 * Picking a segment stores a copy of the draft carrying the new pace in draftState, so the
 * highlighted segment and the caption both recompose from that one state.
 */
package glass.relay.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

import glass.relay.app.R
import glass.relay.bridge.fitness.FitnessFormat
import glass.relay.bridge.fitness.FitnessPace
import glass.relay.bridge.fitness.FitnessProfileDraft
import glass.relay.bridge.steer.ControlKind

internal class PaceSetupContent(
    private val format: FitnessFormat,
    private val draftState: MutableState<FitnessProfileDraft>,
) {
    @Composable
    operator fun invoke() {
        Segments(
            groupLabel = "fitness.setup.pace",
            kind = ControlKind.SET,
            options = FitnessPace.entries,
            selected = draftState.value.pace,
            labelOf = { pace -> paceWord(pace) },
            onSelected = { pace -> draftState.value = draftState.value.copy(pace = pace) },
        )
        Text(
            text = stringResource(R.string.fitness_pace_week, format.change(draftState.value.pace.kgWeek)),
            color = Palette.inkMid,
            style = RelayType.meta,
        )
    }
}
