/*
 * Feeds Segments every FitnessLevel entry, labelled through levelWord, with the draft's level
 * marked as selected. A pick writes back a draft copy in which only the level differs, and the
 * state object is shared with whoever built this row.
 */
package glass.relay.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import glass.relay.bridge.fitness.FitnessLevel
import glass.relay.bridge.fitness.FitnessProfileDraft
import glass.relay.bridge.steer.ControlKind

// The fitness level row of the setup sheet.
internal class FitnessLevelSegment(
    private val draftState: MutableState<FitnessProfileDraft>,
) {
    @Composable
    fun Content() {
        // The callback is remembered once, yet it reads draftState.value at call time, so edits
        // made by other rows since then are kept.
        Segments(
            groupLabel = "fitness.setup.level",
            kind = ControlKind.SET,
            options = FitnessLevel.entries,
            selected = draftState.value.level,
            labelOf = { it.levelWord() },
            onSelected = remember {
                { chosen: FitnessLevel ->
                    draftState.value = draftState.value.copy(level = chosen)
                }
            },
        )
    }
}
