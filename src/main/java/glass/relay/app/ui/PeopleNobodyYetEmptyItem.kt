/*
 * Stores a LazyItemScope lambda, usable as a lazy-list item body, that calls EmptyItem with the
 * outlined People icon and people_nobody_yet.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.People
import androidx.compose.runtime.Composable
import glass.relay.app.R

internal val PeopleNobodyYetEmptyItem: @Composable (LazyItemScope.() -> Unit) = { EmptyItem(Icons.Outlined.People, R.string.people_nobody_yet) }
