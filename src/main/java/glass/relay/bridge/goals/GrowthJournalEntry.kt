package glass.relay.bridge.goals

import glass.relay.bridge.day.Unreadable
import glass.relay.bridge.day.present
import org.json.JSONObject

/** One line in a day's journal. */
data class GrowthJournalEntry(
    val id: String,
    val date: String,
    val kind: GrowthEntryKind,
    /** The entry's prose (`""` when absent). */
    val body: String,
    val word: String?,
    /**
     * Ids of the attached encodes. Presence alone does NOT make the entry
     * playable; gate on [audio].
     */
    val attachments: List<String>,
    /** `true` ⇒ the `body` is an estimate, not exact.
     *  Independent of [audio]. */
    val estimate: Boolean,
    /** `true` ⇒ the entry has playable audio among its [attachments]. */
    val audio: Boolean,
) {
    /** Whether the entry can be played: it has [audio] and is spoken. */
    val canPlay: Boolean
        get() = audio && kind == GrowthEntryKind.Spoken

    companion object {
        /** Strict decode: `body` is optional — absent → `""`,
         *  present-must-be-string. */
        fun decode(o: JSONObject): GrowthJournalEntry {
            // A kind outside the known wire values decodes as Unknown, so canPlay is false for it
            // even when audio is true.
            return GrowthJournalEntry(
                id = growthID(o, "id"),
                date = present(o, "date") as? String ?: throw Unreadable("date"),
                kind = growthWord(o, "kind", GrowthEntryKind.entries, GrowthEntryKind.Unknown) { it.wire },
                body = when (val p = present(o, "body")) {
                    // Only a null from present yields empty text; any non-string value fails the
                    // whole entry instead of being stringified.
                    null -> ""
                    is String -> p
                    else -> throw Unreadable("body")
                },
                word = loopText(o, "word"),
                attachments = growthStrings(o, "attachments"),
                estimate = growthBool(o, "estimate"),
                audio = growthBool(o, "audio"),
            )
        }
    }
}
