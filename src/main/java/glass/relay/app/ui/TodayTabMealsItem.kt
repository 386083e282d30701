/*
 * Renders the Today tab's meals card, listing the day's meals ordered by their `atMs` time, with a
 * placeholder when none are logged. Tapping a row stores that meal in `selectedMeal`, a state
 * owned and observed by the caller.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Restaurant
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import glass.relay.app.R
import glass.relay.bridge.fitness.FitnessMeal
import glass.relay.bridge.fitness.FitnessState
import glass.relay.bridge.steer.ControlKind

@Composable
internal fun LazyItemScope.TodayTabMealsItem(
    day: FitnessState,
    selectedMeal: MutableState<FitnessMeal?>,
) {
    Card {
        Text(stringResource(R.string.fitness_meals), color = Palette.ink, style = RelayType.headline)
        if (day.meals.isEmpty()) {
            // The headline stays above the placeholder, and the loop below then draws no rows.
            EmptyState(Icons.Outlined.Restaurant, R.string.fitness_nothing_logged)
        }
        // `sortedBy` is stable, so meals with equal `atMs` keep their order from `day.meals`;
        // `atMs` values 900, 300, 600 render as 300, 600, 900.
        for (meal in day.meals.sortedBy { it.atMs }) {
            // With `healthLine` "High protein" and `healthWhy` "lean cut", the body reads "High
            // protein · lean cut". A null `healthWhy` leaves only the health line. Every row
            // shares the control id, and `item` tells rows apart by meal id.
            RowLine(
                label = meal.name,
                detail = meal.kcalLine(locale()),
                // The health reason is only shown alongside a health line
                body = meal.healthLine?.let { listOfNotNull(it, meal.healthWhy).joinToString(" · ") },
                id = "fitness.meal", kind = ControlKind.GO, item = meal.id,
            ) { selectedMeal.value = meal }
        }
    }
}
