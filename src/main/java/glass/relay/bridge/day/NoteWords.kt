package glass.relay.bridge.day

/**
 * The words shown around notes that are not the notes' own, such as day labels,
 * kind headings and badges.
 */
interface NoteWords {
    /** The labels for the current and the previous day. */
    val today: String
    /**
     * Returned by NoteDay.label when the filed date is the day before today in the given zone.
     */
    val yesterday: String
    val tomorrow: String

    val everythingElse: String

    val overdue: String
    fun overdueOn(due: String): String

    val corrected: String
    fun heardAt(clock: String): String

    val writtenByYourAI: String
    val addedByYourAI: String

    /** How a given count of photos is called. */
    fun photos(count: Int): String

    val youCorrectedThis: String

    /** Two phrases joined into one. */
    fun joined(a: String, b: String): String

    /** The heading for a kind of note. */
    fun heading(kind: Note.Kind): String

    val dueNow: String
    val heard: String
    val typed: String

    val byYourAI: String

    val noDay: String

    fun savedBy(app: String): String
}
