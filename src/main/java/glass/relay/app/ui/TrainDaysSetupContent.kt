/*
 * Shows a segmented choice of training days from 1 through 7, bound to a shared profile draft;
 * selecting a number writes a copy of the draft with that trainDays value back into draftState.
 */
package glass.relay.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import glass.relay.bridge.fitness.FitnessProfileDraft
import glass.relay.bridge.steer.ControlKind

internal class TrainDaysSetupContent(
    private val draftState: MutableState<FitnessProfileDraft>,
) {
    @Composable
    operator fun invoke() {
        Segments(
            groupLabel = "fitness.setup.train_days",
            kind = ControlKind.SET,
            options = (1..7).toList(),
            selected = draftState.value.trainDays,
            labelOf = { days -> days.toString() },
            onSelected = { days -> draftState.value = draftState.value.copy(trainDays = days) },
        )
    }
}
