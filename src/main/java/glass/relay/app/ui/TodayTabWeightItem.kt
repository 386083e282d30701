/*
 * Renders the Today tab's weight card with the latest weight formatted by the given
 * `FitnessFormat`. A secondary line comes from `weightLine`. Its weigh-in button only sets
 * `weighing` to true for the caller to act on.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import glass.relay.app.R
import glass.relay.bridge.fitness.FitnessFormat
import glass.relay.bridge.fitness.FitnessState
import glass.relay.bridge.steer.ControlKind

@Composable
internal fun LazyItemScope.TodayTabWeightItem(
    day: FitnessState,
    format: FitnessFormat,
    weighing: MutableState<Boolean>,
) {
    Card {
        Text(stringResource(R.string.fitness_weight), color = Palette.ink, style = RelayType.headline)
        // With no weight recorded, `latestWeight` is null and the value shows a dash, while
        // `weightLine` still receives the whole day and format.
        RowLine(stringResource(R.string.fitness_weight_now), day.latestWeight?.let { format.weight(it.kg) } ?: "—", weightLine(day, format))
        Action(stringResource(R.string.fitness_weigh_in), "fitness.weigh_in", ControlKind.GO) { weighing.value = true }
    }
}
