package glass.relay.app.ui

import glass.relay.bridge.day.Reminder

/**
 * The gesture of stepping to one reminder's note.
 *
 * @constructor
 *
 * @param openNotes Steps to a note
 * @param reminder The reminder
 */
internal class ReminderNotesAction(
    private val openNotes: (String) -> Unit,
    private val reminder: Reminder,
) : () -> Unit {
    /** Steps to the note. */
    override fun invoke() = openNotes(reminder.id)
}
