package glass.relay.bridge.day

/**
 * What a query finds in one day: its moments, its plans, its reminders and its notes.
 * Matching is plain accent- and case-insensitive substring search, and every word of the
 * query must match.
 */
class DaySearch(query: String, day: RecordedDay?, notes: NoteList?, reminders: ReminderList?) {
    /**
     * Trimmed once, so isActive and the whole-query matching of reminders and notes see the same
     * text.
     */
    val query = query.trim()

    /** True only when every section was answered ‚Äî otherwise "no match" would be a guess. */
    val answered = day != null && notes != null && reminders != null

    val moments: List<RecordedDay.Moment>
    val plans: List<RecordedDay.Event>
    val reminders: List<Reminder>
    val notes: List<Note>

    init {
        // A blank query splits to a single empty string, so the filter is what leaves no words.
        val words = this.query.split(Regex("\\s+")).filter { it.isNotEmpty() }
        // A blank query matches nothing rather than everything, so isEmpty is true while isActive
        // stays false.
        if (words.isEmpty()) {
            moments = emptyList(); plans = emptyList(); this.reminders = emptyList(); this.notes = emptyList()
        } else {
            // Every word must land somewhere on the moment.
            moments = (day?.moments.orEmpty())
                .filter { m -> words.all { contains(m, it) } }
                .sortedBy { it.startedAt }
            // Plans are matched the same way, on their title, notes or location.
            plans = (day?.events.orEmpty())
                .filter { e -> words.all { contains(e, it) } }
                .sortedBy { it.startsAt }
            // Reminders are matched by their own list: open ones first, then done ones.
            val mine = reminders?.matching(this.query)
            // Reminders and notes get the whole query, not the split words, so their matching
            // follows their own lists' rules.
            this.reminders = (mine?.open.orEmpty()) + (mine?.done.orEmpty())
            this.notes = notes?.matching(this.query)?.ordered.orEmpty()
        }
    }

    val isActive: Boolean get() = query.isNotEmpty()
    val isEmpty: Boolean get() = moments.isEmpty() && plans.isEmpty() && reminders.isEmpty() && notes.isEmpty()

    /** Nothing matched an active query, and every section was answered. */
    val nothingMatches: Boolean get() = isActive && isEmpty && answered

    companion object {
        /**
         * Each word may match a different field: "lunch park" matches a moment titled "Lunch"
         * whose summary says "in the park".
         */
        fun contains(m: RecordedDay.Moment, word: String): Boolean =
            Fold.contains(m.title, word) || Fold.contains(m.summary, word) ||
                m.notes.any { Fold.contains(it, word) } ||
                m.quotes.any { Fold.contains(it.text, word) } ||
                m.commitments.any { Fold.contains(it.text, word) }

        fun contains(e: RecordedDay.Event, word: String): Boolean =
            Fold.contains(e.title, word) || Fold.contains(e.notes, word) || Fold.contains(e.location, word)
    }
}
