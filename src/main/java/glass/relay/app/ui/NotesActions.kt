package glass.relay.app.ui

import glass.relay.bridge.day.Note
import glass.relay.bridge.day.Reminder

/**
 * What can be done to reminders and notes; each action defaults to doing nothing.
 */
class NotesActions(
    val addReminder: (String) -> Unit = {},
    val setReminderDone: (Reminder, Boolean) -> Unit = { _, _ -> },
    val removeReminder: (Reminder) -> Unit = {},
    val doReminder: (Reminder) -> Unit = {},
    val addNote: (String, String) -> Unit = { _, _ -> },
    val editNote: (Note, String, String, String, String) -> Unit = { _, _, _, _, _ -> },
    val pinNote: (Note, Boolean) -> Unit = { _, _ -> },
    val removeNote: (Note) -> Unit = {},
)
