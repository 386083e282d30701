/*
 * Shows an empty state when there is no training plan, followed by an action that sets the shared
 * planning flag to true.
 */
package glass.relay.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FitnessCenter
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import glass.relay.app.R
import glass.relay.bridge.steer.ControlKind

// Shown when there is no training plan: an empty state and an action that starts planning.
@Composable
internal fun LazyItemScope.TrainingPlanEmpty(planning: androidx.compose.runtime.MutableState<Boolean>) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        EmptyState(
            Icons.Outlined.FitnessCenter,
            R.string.empty_fitness_no_plan,
        )
        // The click only writes the shared flag, and the id string and ControlKind.GO are passed
        // to Action unchanged.
        Action(stringResource(R.string.fitness_make_plan), "fitness.training_make", ControlKind.GO) { planning.value = true }
    }
}
