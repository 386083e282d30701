/*
 * Feeds Segments every FitnessEquipment entry with the draft's current equipment marked as
 * selected. A pick replaces the shared draft state with a copy that changes only equipment, so
 * every other holder of that state sees the new choice.
 */
package glass.relay.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import glass.relay.bridge.fitness.FitnessEquipment
import glass.relay.bridge.fitness.FitnessProfileDraft
import glass.relay.bridge.steer.ControlKind

// The equipment row of the setup sheet.
internal class FitnessEquipmentSegment(
    private val draftState: MutableState<FitnessProfileDraft>,
) {
    @Composable
    fun Content() {
        // The remembered callback reads draftState.value when it runs, so the copy always starts
        // from the latest draft and not from the one seen at first composition.
        Segments(
            groupLabel = "fitness.setup.equipment",
            kind = ControlKind.SET,
            options = FitnessEquipment.entries,
            selected = draftState.value.equipment,
            labelOf = { it.equipmentWord() },
            onSelected = remember {
                { chosen: FitnessEquipment ->
                    draftState.value = draftState.value.copy(equipment = chosen)
                }
            },
        )
    }
}
