/*
 * Builds one lazy-list row with a single link to the full notes list. Unlike DayCalendarItem it
 * holds no date, so nothing about the current day reaches the callback.
 */
package glass.relay.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Description
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.bridge.steer.ControlKind

/** A link to the full notes list. */
internal class DayNotesItem(
    private val onOpenNotes: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        /* A row of one foot; the Box keeps it at its own size. */
        Box(modifier = Modifier.padding(top = 24.dp), contentAlignment = Alignment.TopStart) {
            // The callback takes a String but is always given an empty one here. Callers sharing
            // this callback with other screens get that empty value from this row.
            LensFoot(
                icon = Icons.Outlined.Description,
                label = stringResource(R.string.day_all_notes),
                phraseName = "day.all_notes",
                cmd = ControlKind.GO,
                onAct = { onOpenNotes("") },
            )
        }
    }
}
