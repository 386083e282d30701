/*
 * Renders a card that asks the user to set up a target. The text depends on which TargetNeed was
 * passed in, and the action button calls the onSetup callback given at construction. An icon and
 * the text sit side by side in a Row, and the action appears below them.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.TrackChanges
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.bridge.fitness.TargetNeed
import glass.relay.bridge.steer.ControlKind

/**
 * Card telling what the target still needs (the [listWords] list of missing profile fields,
 * or a weigh-in), followed by the `GO` action that starts the setup.
 * */
internal class TodayTargetItem(
	private val onSetup: () -> Unit,
	private val need: TargetNeed,
) : @Composable (LazyItemScope) -> Unit {
	@Composable
	override fun invoke(scope: LazyItemScope) {
		Card {
			Row(
				horizontalArrangement = Arrangement.spacedBy(12.dp),
				verticalAlignment = Alignment.Top,
			) {
				// The icon is decorative, so it has a null content description; the text next to
				// it carries the meaning for accessibility.
				Icon(
					Icons.Outlined.TrackChanges,
					contentDescription = null,
					modifier = Modifier.size(28.dp),
					tint = Palette.inkMid,
				)
				// The weight(1f) modifier gives the text all the width left after the icon, so
				// long text wraps instead of pushing the icon aside. For a Profile need, each
				// missing field becomes a word through missingWord, and listWords joins those
				// words into one phrase inside the format string.
				Text(
					when (need) {
						is TargetNeed.Profile -> stringResource(
							R.string.fitness_target_needs,
							listWords(need.missing.map { missingWord(it) }),
						)

						// A weigh-in need carries no data, so it uses a fixed string with no
						// arguments.
						TargetNeed.WeighIn -> stringResource(R.string.fitness_target_needs_weigh_in)
					},
					modifier = Modifier.weight(1f),
					color = Palette.ink,
					style = RelayType.body,
				)
			}
			// The fixed id identifies this control, and onSetup is passed through as the click
			// handler without any wrapping.
			Action(
				stringResource(R.string.fitness_set_up),
				id = "fitness.target.set_up",
				kind = ControlKind.GO,
				onClick = onSetup,
			)
		}
	}
}
