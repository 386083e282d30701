/*
 * Provides a lazy-list item lambda that renders the people_recent string in Palette.inkMid with
 * the RelayType.meta style.
 */
package glass.relay.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import glass.relay.app.R

/**
 * The 24dp top and 4dp bottom padding leave more room above this text than below, so it sits close
 * to the following items.
 */
internal val PeopleRecentHeader: @Composable (LazyItemScope.() -> Unit) = { Text(stringResource(R.string.people_recent), Modifier.padding(start = 0.dp, top = 24.dp, end = 0.dp, bottom = 4.dp), color = Palette.inkMid, style = RelayType.meta) }
