package glass.relay.bridge.goals

import glass.relay.bridge.day.Unreadable
import glass.relay.bridge.day.present
import org.json.JSONObject

/**
 * An item's journal digest: the entry count and the newest entry (when one
 * exists).
 */
data class GrowthJournalSummary(
    val count: Int = 0,
    val latest: GrowthJournalLatest? = null,
) {
    companion object {
        /**
         * An absent latest decodes to null, but a present non-object latest or a non-numeric count
         * throws Unreadable.
         */
        @Throws(Unreadable::class)
        fun decode(o: JSONObject): GrowthJournalSummary =
            GrowthJournalSummary(
                count = o.growthCount("count"),
                latest = o.present("latest")
                    ?.let { it as? JSONObject ?: throw Unreadable("latest") }
                    ?.let { GrowthJournalLatest.decode(it) },
            )
    }
}
