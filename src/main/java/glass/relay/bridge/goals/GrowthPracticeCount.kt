package glass.relay.bridge.goals

import glass.relay.bridge.day.Unreadable

import org.json.JSONObject

/**
 * The review-counts answer: `due` cards are owed a drill today, `new` are
 * fresh ones.
 */
data class GrowthPracticeCount(
    val due: Int = 0,
    val newCards: Int = 0,
) {
    companion object {
        /**
         * The wire key `new` fills `newCards`; an unreadable count fails the whole decode.
         */
        @Throws(Unreadable::class)
        fun decode(o: JSONObject) =
            GrowthPracticeCount(
                due = growthCount(o, "due"),
                newCards = growthCount(o, "new"),
            )
    }
}
