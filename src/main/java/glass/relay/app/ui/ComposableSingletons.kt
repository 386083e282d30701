/*
 * Holds ready-made composable lambdas grouped by screen: an offline indicator row, list headings,
 * an empty-search item and a bottom-sheet drag handle. Each nested object builds its vals once, on
 * first access, so callers get the same lambda instance every time. ConversationScreenKt also
 * declares lateinit slots that get no value in this file.
 */
package glass.relay.app.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import glass.relay.app.R

object ComposableSingletons {
	object ConversationScreenKt {
		// Offline indicator: cloud icon followed by the offline label.
		internal val `lambda$558241822`: @Composable AnimatedVisibilityScope.() -> Unit = {
			Row(
				verticalAlignment = Alignment.CenterVertically,
				horizontalArrangement = Arrangement.spacedBy(6.dp),
			) {
				// A null contentDescription leaves the icon out of accessibility output, so the
				// Text beside it carries the meaning.
				Icon(
					Icons.Outlined.CloudOff,
					contentDescription = null,
					modifier = Modifier.size(14.dp),
					tint = Palette.inkMid,
				)
				// It uses the same inkMid colour as the icon tint, so the icon and label match.
				Text(
					stringResource(R.string.conversation_offline),
					color = Palette.inkMid,
					style = RelayType.meta,
				)
			}
		}

		/**
		 * Every lateinit slot below must be assigned before it is first read, or the read throws
		 * UninitializedPropertyAccessException.
		 */
		internal lateinit var `lambda$-1147267672`: @Composable () -> Unit

		internal lateinit var `lambda$-473267493`: @Composable () -> Unit

		internal lateinit var `lambda$-540950424`: @Composable () -> Unit

		internal lateinit var `lambda$-495241661`: @Composable () -> Unit

		internal lateinit var `lambda$1471850719`: @Composable () -> Unit

		internal lateinit var `lambda$-1581710211`: @Composable () -> Unit

		internal lateinit var `lambda$-1154440482`: @Composable () -> Unit

		internal lateinit var `lambda$-1601709652`: @Composable () -> Unit

		internal lateinit var `lambda$-299901024`: @Composable () -> Unit

		internal lateinit var `lambda$-922511390`: @Composable () -> Unit

		internal lateinit var `lambda$-727170753`: @Composable () -> Unit

		/**
		 * With a ColumnScope receiver, this can only be invoked inside a Column-style scope.
		 */
		internal lateinit var `lambda$283674713`: @Composable (ColumnScope.() -> Unit)

		internal lateinit var `lambda$-681421578`: @Composable (LazyItemScope.() -> Unit)
	}

	object DayScreenKt {
		/**
		 * Like the two lambdas below it, this needs a LazyItemScope receiver, so it fits as item
		 * content in a lazy list.
		 */
		internal val `lambda$1350429237`: @Composable (LazyItemScope.() -> Unit) = {
			Heading(stringResource(R.string.notes_shelf_todo))
		}

		internal val `lambda$1593966100`: @Composable (LazyItemScope.() -> Unit) = {
			Heading(stringResource(R.string.day_notes_heading))
		}

		/**
		 * Shown when a search leaves the list with no matching rows.
		 */
		internal val `lambda$1113804725`: @Composable (LazyItemScope.() -> Unit) = {
			EmptyItem(Icons.Outlined.Search, R.string.empty_nothing_matches)
		}
	}

	object DrawnSheetKt {
		internal val `lambda$1023868039`: @Composable () -> Unit = {
			BottomSheetDefaults.DragHandle()
		}
	}

}
