package glass.relay.bridge.goals

import glass.relay.bridge.day.Unreadable
import glass.relay.bridge.day.present

import org.json.JSONObject

/**
 * One review item — a recall, a problem, or a contrast — with its prompt and answer.
 */
data class GrowthCard(
    val id: String,
    val trackID: String?,
    val kind: Kind,
    val prompt: String,
    val answer: String,
) {
    /** Unrecognized kinds decode as `Unknown`. */
    enum class Kind(val wire: String) { Recall("recall"), Problem("problem"), Contrast("contrast"), Unknown("unknown") }

    companion object {
        /**
         * A kind outside the known wire names becomes Unknown instead of failing the card, and
         * trackID may be null; only prompt and answer can make decoding throw.
         */
        fun decode(o: JSONObject): GrowthCard = GrowthCard(
            id = growthID(o, "id"),
            trackID = loopText(o, "track_id"),
            kind = growthWord(o, "kind", Kind.entries, Kind.Unknown) { it.wire },
            // prompt and answer are required; a missing one makes the card unreadable
            prompt = (o.present("prompt") as? String) ?: throw Unreadable("prompt"),
            answer = (o.present("answer") as? String) ?: throw Unreadable("answer"),
        )
    }
}
