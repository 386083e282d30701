package glass.relay.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import glass.relay.bridge.fitness.FitnessProfileDraft
import glass.relay.bridge.fitness.FitnessProfileFields
import glass.relay.bridge.fitness.FitnessUnits
import glass.relay.bridge.fitness.short
import glass.relay.bridge.steer.ControlKind
import java.util.Locale

// The unit-system row of the setup sheet.
//
// Changing the unit system rewrites the typed fields for the new unit, then reads them back
// into the draft.
internal class FitnessUnitsSegment(
    private val locale: Locale,
    private val draftState: MutableState<FitnessProfileDraft>,
    private val fieldsState: MutableState<FitnessProfileFields>,
) {
    @Composable
    fun Content() {
        // remember(locale) rebuilds this handler when the locale changes, so the fields are
        // rewritten for the current locale. Both states are read when a unit is chosen, not
        // captured.
        Segments(
            groupLabel = "fitness.setup.units",
            kind = ControlKind.SET,
            options = FitnessUnits.entries,
            selected = draftState.value.units,
            labelOf = { it.short },
            onSelected = remember(locale) {
                { chosen: FitnessUnits ->
                    val newDraft = draftState.value.copy(units = chosen)
                    // Rewrite the typed fields for the new unit.
                    val converted = FitnessProfileFields.written(
                        newDraft, fieldsState.value, locale,
                    )
                    // This must be stored before the read below, which reads fieldsState.value, so
                    // the draft takes the converted text rather than the previous unit's.
                    fieldsState.value = converted
                    // And mirror what was actually written back into the draft.
                    draftState.value = fieldsState.value.read(newDraft)
                }
            },
        )
    }
}
