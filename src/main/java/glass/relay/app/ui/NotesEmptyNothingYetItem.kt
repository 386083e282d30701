/*
 * Supplies the empty-state notes list item for the nothing-yet case by giving EmptyItem a
 * description icon and the empty_nothing_yet string.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Description
import androidx.compose.runtime.Composable
import glass.relay.app.R

@Composable fun LazyItemScope.NotesEmptyNothingYetItem() = EmptyItem(Icons.Outlined.Description, R.string.empty_nothing_yet)
