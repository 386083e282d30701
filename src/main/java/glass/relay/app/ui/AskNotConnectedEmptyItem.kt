/*
 * Holds a stored LazyItemScope lambda that calls EmptyItem with the outlined People icon and the
 * ask_not_connected string resource.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.People
import androidx.compose.runtime.Composable
import glass.relay.app.R

internal val AskNotConnectedEmptyItem: @Composable (LazyItemScope.() -> Unit) = { EmptyItem(Icons.Outlined.People, R.string.ask_not_connected) }
