/*
 * Draws a horizontally scrolling chip row that edits two caller-owned filter states: onlyKind,
 * where null means no kind filter, and byDay. The "All" chip and the per-kind chips share
 * onlyKind, so at most one of them is selected. The day toggle works on its own.
 */
package glass.relay.app.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import glass.relay.app.R
import glass.relay.bridge.day.NoteList
import glass.relay.bridge.day.NoteWords
import glass.relay.bridge.steer.ControlKind

/**
 * The body of the filter chip row: "All", one chip per note kind on the list, then the
 * day-grouped toggle.
 */
internal class NotesFilterRowContent(
    private val onlyKind: MutableState<String?>,
    private val present: List<String>,
    private val words: NoteWords,
    private val byDay: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.invoke() {
        // horizontalScroll lets the chips run past the screen width. rememberScrollState keeps the
        // scroll offset across recompositions.
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // "All" is selected exactly when onlyKind is null, and clicking it clears any kind
            // filter.
            FilterChip(stringResource(R.string.notes_all), onlyKind.value == null, "notes.filter.all", ControlKind.SET) { onlyKind.value = null }
            // Gives one chip per entry of present, in that order. The chip text comes from a
            // Section built with an empty list, so it matches that Section's title. Clicking the
            // selected kind sets onlyKind back to null. For example, tapping "x" twice gives "x"
            // and then All again.
            present.forEach { kind ->
                FilterChip(
                    NoteList.Section(kind, emptyList()).title(words),
                    onlyKind.value == kind,
                    "notes.filter.kind",
                    ControlKind.SET,
                    chosen = kind,
                ) { onlyKind.value = if (onlyKind.value == kind) null else kind }
            }
            // byDay is independent of the kind filter, so grouping by day stays on while the kind
            // changes.
            FilterChip(stringResource(R.string.notes_by_day), byDay.value, "notes.filter.by_day", ControlKind.SET) {
                byDay.value = !byDay.value
            }
        }
    }
}
