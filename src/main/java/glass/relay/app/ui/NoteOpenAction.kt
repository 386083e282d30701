package glass.relay.app.ui

import glass.relay.bridge.day.Note

/**
 * The gesture of opening one note in the day view.
 *
 * @constructor
 *
 * @param openNotes Steps to a note
 * @param note The note
 */
internal class NoteOpenAction(
    private val openNotes: (String) -> Unit,
    private val note: Note,
) : () -> Unit {
    /** Steps to the note. */
    override fun invoke() = openNotes(note.id)
}
