/*
 * Shows one reminder as a row, taking its due label and caption from the shared list at the
 * current time. It sends done, expand, do and remove clicks to NotesActions and to the
 * caller-owned expanded id list.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import glass.relay.bridge.day.DayClock
import glass.relay.bridge.day.NoteWords
import glass.relay.bridge.day.Reminder
import glass.relay.bridge.day.ReminderList

import java.util.Locale

/** The body of one reminder row. */
internal class ReminderRowContent(
    private val reminder: Reminder,
    private val list: ReminderList,
    private val locale: Locale,
    private val clock: DayClock,
    private val words: NoteWords,
    private val actions: NotesActions,
    private val expanded: MutableState<List<String>>,
    private val now: MutableLongState,
) {
    @Composable
    fun LazyItemScope.invoke() {
        // Reading now.value recomputes the due label and caption on each clock change. canAct
        // needs both the list's permission and an open reminder, so list.canAct true with a done
        // reminder gives false. onDone sends the negated done flag, so it toggles both ways.
        ReminderRow(
            reminder = reminder,
            due = list.dueLabel(reminder, now.value, locale, clock, words),
            caption = list.caption(reminder, now.value, locale, words),
            canAct = list.canAct && !reminder.isDone,
            expanded = reminder.id in expanded.value,
            onDone = { actions.setReminderDone(reminder, !reminder.isDone) },
            onExpand = { expanded.toggle(reminder.id) },
            onDo = { actions.doReminder(reminder) },
            onRemove = { actions.removeReminder(reminder) },
        )
    }
}
