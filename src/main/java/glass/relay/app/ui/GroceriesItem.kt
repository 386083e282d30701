package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import glass.relay.app.R
import glass.relay.bridge.fitness.FitnessState
import glass.relay.bridge.steer.ControlKind

/** The "Groceries" card, showing the list title and opening the groceries on click. */
@Composable
internal fun LazyItemScope.GroceriesItem(day: FitnessState, onGroceries: () -> Unit) =
  Card {
    // A missing or empty list title leaves the detail off rather than showing a blank value.
    RowLine(
      label = stringResource(R.string.fitness_groceries),
      detail = day.groceries?.title?.takeIf { it.isNotEmpty() },
      id = "fitness.groceries",
      kind = ControlKind.GO,
      onClick = onGroceries,
    )
  }
