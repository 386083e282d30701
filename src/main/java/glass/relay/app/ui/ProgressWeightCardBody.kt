/*
 * Builds the weight card body from the day's state and the optionally loaded progress range. The
 * current weight is the newest weigh-in in the range, falling back to the day's latest weight. The
 * headline row, the progress bar and the to-go note all share it, while the goal comes from the
 * day's profile. The chart area is chosen by how many weigh-ins the range holds.
 */
package glass.relay.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MonitorWeight
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import glass.relay.app.R
import glass.relay.bridge.fitness.FitnessFormat
import glass.relay.bridge.fitness.FitnessGoal
import glass.relay.bridge.fitness.FitnessProgress
import glass.relay.bridge.fitness.FitnessState
import java.text.NumberFormat

/** Weight card of the Progress tab: latest weight, the goal, the weigh-in line and how far is left. */
@Composable
internal fun ProgressWeightCardBody(
    day: FitnessState,
    format: FitnessFormat,
    progress: MutableState<FitnessProgress?>,
) {
    Text(stringResource(R.string.fitness_weight), color = Palette.ink, style = RelayType.headline)
    val data = progress.value
    // The newest weigh-in of the loaded range, else the latest one the day knows.
    val weight = data?.weights?.lastOrNull() ?: day.latestWeight
    val kg = weight?.kg
    val goal = day.profile?.goalKg
    RowLine(
        label = kg?.let(format::weight) ?: "—",
        detail = goal?.takeIf { it > 0 }
            ?.let { stringResource(R.string.fitness_goal, format.weight(it)) },
    )
    // Nothing is drawn while progress is null, and a single weigh-in asks for another, since the
    // line needs at least two points.
    when {
        data == null -> Unit
        data.weights.isEmpty() -> EmptyState(
            Icons.Outlined.MonitorWeight,
            R.string.empty_fitness_no_weigh_ins,
        )
        data.weights.size < 2 -> EmptyState(
            Icons.Outlined.MonitorWeight,
            R.string.fitness_weigh_again,
        )
        else -> WeightLine(data.weights.map { it.kg }, goal)
    }
    // The bar and percentage appear only when fraction returns non-null; it is given the range's
    // start weight.
    FitnessGoal.fraction(data?.start?.kg, kg, goal)?.let { fraction ->
        Bar(fraction)
        // The percent formatter scales the fraction, so 0.25 prints as 25% in an English locale.
        val percent = NumberFormat.getPercentInstance(locale()).format(fraction)
        Note(stringResource(R.string.fitness_of_the_way, percent))
    }
    when (val toGo = FitnessGoal.toGo(kg, goal, format)) {
        is FitnessGoal.ToGo.Left -> Note(
            stringResource(R.string.fitness_to_go, toGo.amount),
        )
        FitnessGoal.ToGo.Reached -> Note(
            stringResource(R.string.fitness_goal_reached),
        )
        // A null from toGo adds no note.
        null -> Unit
    }
}
