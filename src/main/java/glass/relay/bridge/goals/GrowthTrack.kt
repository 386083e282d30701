/*
 * Decodes one track from a JSON object and derives display values from it. decode reads each field
 * through the package's growth helpers and present, and passes Kind.Unknown as the fallback for
 * the kind word. A retention that is present but not a number throws Unreadable. The derived
 * getters read only the decoded fields, so they hold no state of their own.
 */
package glass.relay.bridge.goals

import glass.relay.bridge.day.Unreadable
import glass.relay.bridge.day.present
import org.json.JSONObject

/**
 * One track: a skill you are building, its card counts and its retention.
 */
data class GrowthTrack(
    val id: String,
    val kind: Kind,
    val topic: String?,
    val level: String?,
    val status: String?,
    val cardsOn: Boolean,
    val due: Int,
    val newCards: Int,
    val retention: Double?,
    val reviews: Int,
) {
    /** The due count, only when cards are on and something is due. */
    val dueCards: Int? get() = due.takeIf { cardsOn && it > 0 }

    /**
     * For example, cards on with due 0 and new 3 gives true, while cards off always gives false.
     */
    val offersPractice: Boolean get() = cardsOn && due + newCards > 0

    /** Shown only when finite and between 0 and 1. */
    val retentionShown: Double?
        get() = retention?.takeIf { it.isFinite() && it in 0.0..1.0 }

    enum class Kind(val wire: String) {
        Recall("recall"), Procedure("procedure"), Judgement("judgement"),
        Performance("performance"), Unknown("unknown");
    }

    companion object {
        /**
         * Declares Unreadable in the Java signature so Java callers must handle it.
         */
        @Throws(Unreadable::class)
        fun decode(o: JSONObject): GrowthTrack = GrowthTrack(
            id = o.growthID("id"),
            kind = o.growthWord("kind", Kind.entries, Kind.Unknown) { it.wire },
            topic = o.loopText("topic"),
            level = o.loopText("level"),
            status = o.loopText("status"),
            cardsOn = o.growthBool("cards_on"),
            due = o.growthCount("due"),
            newCards = o.growthCount("new"),
            retention = when (val r = o.present("retention")) {
                // A missing retention stays null, and an out-of-range number such as 1.5 is kept
                // here but hidden by retentionShown.
                null -> null
                is Number -> r.toDouble()
                else -> throw Unreadable("retention")
            },
            reviews = o.growthCount("reviews"),
        )
    }
}
