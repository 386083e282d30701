/*
 * Draws one fitness day as a list item; the class is itself a composable function of
 * LazyItemScope, so an instance can serve as item content, though the scope goes unused.
 * Everything shown comes from the FitnessState passed in: one headline for the top of the card,
 * then one progress value per macro row, each formatted with locale().
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.bridge.fitness.CaloriesHeadline
import glass.relay.bridge.fitness.FitnessMacro
import glass.relay.bridge.fitness.FitnessState

/**
 * Today's card: the calories headline and its word, optional estimate and streak notes,
 * then a [RowLine] over a [Bar] for each macro row.
 * */
internal class TodayDayItem(private val day: FitnessState) : @Composable (LazyItemScope) -> Unit {
	@Composable
	override fun invoke(scope: LazyItemScope) {
		Card {
			// Computed once and reused for the big number, the word under it and the estimate
			// note.
			val headline = day.headline(locale())

			Text(headline.display, color = Palette.ink, style = RelayType.hero)
			// Each of the three headline words maps to its own string resource.
			Text(
				stringResource(
					when (headline.word) {
						CaloriesHeadline.Word.Left -> R.string.fitness_calories_left
						CaloriesHeadline.Word.Over -> R.string.fitness_calories_over
						CaloriesHeadline.Word.NoTarget -> R.string.fitness_no_target
					},
				),
				color = Palette.inkMid,
				style = RelayType.body,
			)
			if (headline.estimate) Note(stringResource(R.string.fitness_estimate_note))
			// The streak note shows only for a positive count, so a streak of zero stays hidden.
			if (day.streak > 0) Note(stringResource(R.string.fitness_streak, day.streak))

			for (macro in FitnessMacro.rows) {
				val progress = day.progress(macro)
				// The middle part of the formatted numbers is not shown; a null third part means
				// the macro is not over.
				val (eaten, _, over) = progress.numbers(locale())

				// The spacer comes before every row, including the first, which separates it from
				// the notes above.
				Spacer(Modifier.height(4.dp))
				RowLine(
					label = macroWord(macro),
					detail = if (over == null) {
						eaten
					} else {
						stringResource(R.string.fitness_over, eaten, over)
					},
				)
				Bar(progress.fraction)
			}
		}
	}
}
