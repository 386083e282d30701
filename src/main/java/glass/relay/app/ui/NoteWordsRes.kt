/*
 * Supplies the note formatter's wording by implementing NoteWords on top of Android string and
 * plural resources. Every property is a getter, so each read calls getString again rather than
 * returning a stored value. Functions that take arguments pass them as format arguments to their
 * resource string.
 */
package glass.relay.app.ui

import android.content.res.Resources
import glass.relay.app.R
import glass.relay.bridge.day.Note
import glass.relay.bridge.day.NoteWords

/**
 * The note formatter's words, read from the app's string resources.
 */
class NoteWordsRes(private val res: Resources) : NoteWords {

    override val today get() = res.getString(R.string.note_today)
    override val yesterday get() = res.getString(R.string.note_yesterday)
    override val tomorrow get() = res.getString(R.string.note_tomorrow)
    /**
     * The clock text is inserted as a format argument, so the resource string decides where it
     * appears.
     */
    override fun heardAt(clock: String) = res.getString(R.string.note_heard_at, clock)
    override fun savedBy(app: String) = res.getString(R.string.note_saved_by, app)
    override val heard get() = res.getString(R.string.note_heard)
    override val typed get() = res.getString(R.string.note_typed)
    override val byYourAI get() = res.getString(R.string.note_by_your_ai)
    override val corrected get() = res.getString(R.string.note_corrected)
    override val youCorrectedThis get() = res.getString(R.string.note_you_corrected)
    override val writtenByYourAI get() = res.getString(R.string.note_written_by_ai)
    override val addedByYourAI get() = res.getString(R.string.note_added_by_ai)
    override val overdue get() = res.getString(R.string.note_overdue)
    override fun overdueOn(due: String) = res.getString(R.string.note_overdue_on, due)
    override val everythingElse get() = res.getString(R.string.note_everything_else)
    override val noDay get() = res.getString(R.string.note_no_day)
    override val dueNow get() = res.getString(R.string.note_due_now)
    /**
     * Both labels go through one resource string, so translations can reorder them.
     */
    override fun joined(a: String, b: String) = res.getString(R.string.day_joined, a, b)

    /**
     * The when has no else branch, so adding a Note.Kind stops compiling until it gets a heading
     * resource.
     */
    override fun heading(kind: Note.Kind) = res.getString(
        when (kind) {
            Note.Kind.LESSON -> R.string.note_kind_lesson
            Note.Kind.FACT -> R.string.note_kind_fact
            Note.Kind.PERSON -> R.string.note_kind_person
            Note.Kind.DECISION -> R.string.note_kind_decision
            Note.Kind.NOTE -> R.string.note_kind_note
        },
    )

    /**
     * The count is passed twice: first to pick the plural form, then to fill in the number.
     */
    override fun photos(count: Int) = res.getQuantityString(R.plurals.note_photos, count, count)
}
