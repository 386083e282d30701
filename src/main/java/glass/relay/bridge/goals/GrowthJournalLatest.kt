package glass.relay.bridge.goals

import glass.relay.bridge.day.Unreadable
import glass.relay.bridge.day.present
import org.json.JSONObject

/** The most recent journal entry. */
data class GrowthJournalLatest(
    val id: String,
    val date: String,
    val kind: GrowthEntryKind,
    val word: String?,
) {
    /**
     * Reads only id, date, kind and word, with the same per-field rules as
     * GrowthJournalEntry.decode; a missing or non-string date throws Unreadable.
     */
    companion object {
        /** Strict decode: `date` is a required string; `word` is
         *  optional (absent → `null`). */
        @Throws(Unreadable::class)
        fun decode(o: JSONObject): GrowthJournalLatest = GrowthJournalLatest(
            id = growthID(o, "id"),
            date = present(o, "date") as? String ?: throw Unreadable("date"),
            kind = growthWord(o, "kind", GrowthEntryKind.entries, GrowthEntryKind.Unknown) { it.wire },
            word = loopText(o, "word"),
        )
    }
}
