/*
 * Resolves the notes_pinned string and passes it to Heading inside a lazy list item.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import glass.relay.app.R

@Composable fun LazyItemScope.NotesPinnedHeading() = Heading(stringResource(R.string.notes_pinned))
