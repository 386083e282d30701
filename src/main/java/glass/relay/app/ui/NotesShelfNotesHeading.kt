/*
 * Resolves the notes_shelf_notes string and hands it to Heading for use inside a lazy list item.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import glass.relay.app.R

@Composable fun LazyItemScope.NotesShelfNotesHeading() = Heading(stringResource(R.string.notes_shelf_notes))
