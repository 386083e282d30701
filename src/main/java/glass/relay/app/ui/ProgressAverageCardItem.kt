/*
 * Wraps the intake card body in a Card so it can sit as an item of the Progress lazy list, passing
 * the day and both state holders straight through.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import glass.relay.bridge.fitness.FitnessProgress
import glass.relay.bridge.fitness.FitnessResult
import glass.relay.bridge.fitness.FitnessState

/** The intake card as an item of the Progress list. */
@Composable
internal fun LazyItemScope.ProgressAverageCardItem(
    day: FitnessState,
    progress: MutableState<FitnessProgress?>,
    result: MutableState<FitnessResult?>,
) {
    Card {
        ProgressAverageCardBody(day, progress, result)
    }
}
