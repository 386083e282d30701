package glass.relay.bridge.conversation

import org.json.JSONArray
import org.json.JSONObject

/**
 * A `recent_replay` reply payload: a [lines] catch-up, or a [cards] snapshot plus the
 * [reactions] that go with it. [truncated] flags a replay that was cut short.
 */
data class RecentReplay(
    val lines: List<Line> = emptyList(),
    val truncated: Boolean = false,
    val cards: List<JSONObject> = emptyList(),
    val reactions: List<ReactionFrame> = emptyList(),
) {
    data class Line(
        val seq: Long,
        val role: String,
        val text: String,
        val at: Long,
        val target: String = "",
        val job: String = "",
        /** The line carries a photo. */
        val photo: Boolean = false,
        /** The photo itself, when the line carries one. */
        val picture: SaidPhoto? = null,
    )

    companion object {
        /**
         * Reads a replay payload; returns null when [payload] is not a JSON object. Entries that
         * don't parse are skipped.
         */
        fun decode(payload: Any?): RecentReplay? {
            val obj = payload as? JSONObject ?: return null
            // A missing or non-array "lines" reads as no lines, so the cards and reactions still
            // decode.
            val arr = obj.opt("lines") as? JSONArray ?: JSONArray()
            val lines = (0 until arr.length()).mapNotNull { (arr.opt(it) as? JSONObject)?.let(::lineOf) }
            val cardsArr = obj.opt("cards") as? JSONArray
            val cards = if (cardsArr != null) {
                (0 until cardsArr.length()).mapNotNull { cardsArr.opt(it) as? JSONObject }
            } else {
                emptyList()
            }
            val reactionsArr = obj.opt("reactions") as? JSONArray
            // Reactions that ReactionFrame.decode rejects with null are left out; the rest keep
            // their order.
            val reactions = if (reactionsArr != null) {
                (0 until reactionsArr.length()).mapNotNull { ReactionFrame.decode(reactionsArr.opt(it)) }
            } else {
                emptyList()
            }
            // A missing or non-boolean "truncated" counts as not truncated.
            return RecentReplay(lines, obj.opt("truncated") as? Boolean ?: false, cards, reactions)
        }

        private fun lineOf(o: JSONObject): Line? {
            // A line whose seq does not read as a whole number is dropped, not given a default.
            val seq = wholeNumber(o.opt("seq")) ?: return null
            val role = o.opt("role") as? String ?: return null
            // A photo line may come without text; it then gets "".
            val photo = o.opt("photo") is JSONObject
            val text = (o.opt("text") as? String) ?: if (photo) "" else return null
            return Line(
                seq = seq, role = role, text = text,
                at = wholeNumber(o.opt("at")) ?: 0L,
                target = o.opt("target") as? String ?: "",
                job = o.opt("job") as? String ?: "",
                photo = photo,
                picture = SaidPhoto.decode(o.opt("photo")),
            )
        }
    }
}
