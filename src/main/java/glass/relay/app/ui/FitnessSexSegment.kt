/*
 * Feeds Segments every FitnessSex entry, worded by sexWord, with the draft's sex marked as
 * selected. Choosing one stores a draft copy in which only sex changes, into the state this row
 * shares with the rest of the sheet.
 */
package glass.relay.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import glass.relay.bridge.fitness.FitnessProfileDraft
import glass.relay.bridge.fitness.FitnessSex
import glass.relay.bridge.steer.ControlKind

// The sex row of the setup sheet.
internal class FitnessSexSegment(
    private val draftState: MutableState<FitnessProfileDraft>,
) {
    @Composable
    fun Content() {
        // The remembered callback rebuilds the copy from draftState.value as it stands when the
        // user taps, so the other fields stay current.
        Segments(
            groupLabel = "fitness.setup.sex",
            kind = ControlKind.SET,
            options = FitnessSex.entries,
            selected = draftState.value.sex,
            labelOf = { it.sexWord() },
            onSelected = remember {
                { chosen: FitnessSex ->
                    draftState.value = draftState.value.copy(sex = chosen)
                }
            },
        )
    }
}
