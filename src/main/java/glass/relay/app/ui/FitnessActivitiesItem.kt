/*
 * Builds a card with a headline and one row per activity. Each row is labelled by the activity's
 * name, or by its kind when there is no name, with a detail made from whichever figures are
 * present.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import glass.relay.app.R
import glass.relay.bridge.fitness.FitnessFormat
import glass.relay.bridge.fitness.FitnessState

/** The "Activities" card: each activity's name, duration, distance and kcal. */
@Composable
internal fun LazyItemScope.FitnessActivitiesItem(day: FitnessState, format: FitnessFormat) =
  Card {
    Text(
      text = stringResource(R.string.fitness_activities),
      color = Palette.ink,
      style = RelayType.headline,
    )
    day.activities.forEach { activity ->
      val duration = activity.seconds?.let { duration(it) }
      // A distance of zero or less is treated as missing, so it adds nothing to the detail.
      val distance = activity.meters?.takeIf { it > 0.0 }?.let { format.distance(it) }
      val numbers =
        listOfNotNull(duration, distance, activity.kcalLine(locale())).joinToString(" · ")
      // When an activity has no figures, the joined text is empty and becomes a null detail.
      RowLine(activity.name ?: activity.kind, detail = numbers.ifEmpty { null })
    }
  }
