/*
 * Turns one JSON journal entry into a typed row, reading each field with the shared growth
 * readers.
 */
package glass.relay.bridge.goals

import glass.relay.bridge.day.Unreadable
import glass.relay.bridge.day.present
import org.json.JSONObject

/** One typed row inside an item's journal. */
data class GrowthJournalRow(
    val id: String,
    val date: String,
    val kind: GrowthEntryKind,
    val word: String?,
    val preview: String?,
) {
    companion object {
        /**
         * Throws Unreadable when id is missing or blank or date is not a string, but a missing or
         * unrecognized kind becomes GrowthEntryKind.Unknown.
         */
        fun decode(o: JSONObject): GrowthJournalRow =
            GrowthJournalRow(
                id = o.growthID("id"),
                date = o.present("date") as? String ?: throw Unreadable("date"),
                kind = o.growthWord("kind", GrowthEntryKind.entries, GrowthEntryKind.Unknown) { it.wire },
                word = o.loopText("word"),
                preview = o.loopText("preview"),
            )
    }
}
