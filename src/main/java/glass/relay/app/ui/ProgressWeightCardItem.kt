/*
 * Places the weight card body inside a Card as an item of the Progress lazy list, passing the day,
 * format and progress state straight through.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import glass.relay.bridge.fitness.FitnessFormat
import glass.relay.bridge.fitness.FitnessProgress
import glass.relay.bridge.fitness.FitnessState

/** The weight card as an item of the Progress list. */
@Composable
internal fun LazyItemScope.ProgressWeightCardItem(
    day: FitnessState,
    format: FitnessFormat,
    progress: MutableState<FitnessProgress?>,
) {
    Card {
        ProgressWeightCardBody(day, format, progress)
    }
}
