/*
 * Shows the typed year text in a NumberField with decimal set to false. Each edit goes to onChange
 * as a fields copy with only year replaced, and this field never writes fieldsState itself, so
 * that update is left to the onChange owner.
 */
package glass.relay.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import glass.relay.app.R
import glass.relay.bridge.fitness.FitnessProfileFields

// The "Year of birth" number box of the setup sheet; edits are passed on through onChange.
internal class FitnessYearField(
    private val fieldsState: MutableState<FitnessProfileFields>,
    private val onChange: (FitnessProfileFields) -> Unit,
) {
    @Composable
    fun Content() {
        // The remembered callback copies fieldsState.value as it is when the edit arrives, so the
        // other typed fields in the copy are not stale.
        NumberField(
            label = stringResource(R.string.fitness_year_of_birth),
            value = fieldsState.value.year,
            decimal = false,
            onChange = remember {
                { year: String ->
                    onChange(fieldsState.value.copy(year = year))
                }
            },
        )
    }
}
