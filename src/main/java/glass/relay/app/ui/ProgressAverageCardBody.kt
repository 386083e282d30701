/*
 * Renders the intake card body from the loaded progress, the day's state and the last result. It
 * picks one of three layouts: a dash while progress is still null, the formatted average with a
 * logged-days note once an average exists, or an empty state when progress has loaded without one.
 * The streak and result sentence follow in every case.
 */
package glass.relay.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.LocalFireDepartment
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import glass.relay.app.R
import glass.relay.bridge.fitness.FitnessFormat
import glass.relay.bridge.fitness.FitnessProgress
import glass.relay.bridge.fitness.FitnessResult
import glass.relay.bridge.fitness.FitnessState

/** Intake card of the Progress tab: daily average, logged days, streak and the result sentence. */
@Composable
internal fun ProgressAverageCardBody(
    day: FitnessState,
    progress: MutableState<FitnessProgress?>,
    result: MutableState<FitnessResult?>,
) {
    val data = progress.value
    val eaten = data?.averageKcal
        ?.let { FitnessFormat.whole(it, locale()) }
    // Averages that include estimates are marked with "≈".
    val estimate = eaten != null && data?.hasEstimate == true
    // This is true both before progress loads and when an average exists, so null data gets a dash
    // row and skips the logged-days note.
    if (data == null || eaten != null) {
        RowLine(
            label = stringResource(R.string.fitness_daily_average),
            detail = eaten?.let { if (estimate) "≈ $it kcal" else "$it kcal" } ?: "—",
        )
        if (data != null) {
            Note(
                stringResource(
                    R.string.fitness_logged_days,
                    data.loggedDays,
                    data.days.size,
                ),
            )
        }
    } else {
        RowLine(stringResource(R.string.fitness_daily_average))
        EmptyState(
            Icons.Outlined.LocalFireDepartment,
            R.string.fitness_nothing_logged,
        )
    }
    // A zero or negative streak shows no note at all.
    if (day.streak > 0) {
        Note(stringResource(R.string.fitness_streak, day.streak))
    }
    Note(sentence(result.value))
}
