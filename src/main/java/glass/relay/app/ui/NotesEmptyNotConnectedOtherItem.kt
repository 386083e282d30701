/*
 * Passes EmptyItem the same icon and ask_not_connected string as NotesEmptyNotConnectedItem, so
 * both items give EmptyItem identical arguments.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Description
import androidx.compose.runtime.Composable
import glass.relay.app.R

@Composable fun LazyItemScope.NotesEmptyNotConnectedOtherItem() = EmptyItem(Icons.Outlined.Description, R.string.ask_not_connected)
