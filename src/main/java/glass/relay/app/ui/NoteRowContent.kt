/*
 * Shows one note as a row by handing the note, and a caption derived from the shared list, locale,
 * words and current time, to NoteRow, then routing the row's callbacks into caller-owned state and
 * NotesActions. The expanded id list and the fixing id are shared with the other rows. This class
 * only reads and writes them.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import glass.relay.bridge.day.Note
import glass.relay.bridge.day.NoteList
import glass.relay.bridge.day.NoteWords

import java.util.Locale

/** The body of one note row. */
internal class NoteRowContent(
    private val note: Note,
    private val list: NoteList,
    private val locale: Locale,
    private val words: NoteWords,
    private val expanded: MutableState<List<String>>,
    private val fixing: MutableState<String>,
    private val actions: NotesActions,
    private val now: MutableLongState,
) {
    @Composable
    fun LazyItemScope.invoke() {
        // Reading now.value and expanded.value here recomposes the row when the clock ticks or the
        // expanded list changes. Pin sends the negated flag, so each click flips it. Fixing holds
        // a single id, so picking another note replaces the previous one.
        NoteRow(
            note = note,
            caption = list.caption(note, now.value, locale, words),
            photos = note.photos(words),
            expanded = note.id in expanded.value,
            onExpand = { expanded.toggle(note.id) },
            onFixWithAi = { fixing.value = note.id },
            onPin = { actions.pinNote(note, !note.isPinned) },
            onRemove = { actions.removeNote(note) },
        )
    }
}
