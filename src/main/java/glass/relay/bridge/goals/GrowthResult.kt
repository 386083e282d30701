package glass.relay.bridge.goals

import org.json.JSONObject

/// The body growthd sends back for a read, correlated by `re`. `result` is kept as the parsed value it
/// arrived as; the accessors below read the named parts out of it.
///
/// `ok == false` means the request failed, whether it was never answered, asked while disconnected, or
/// rejected; `error` carries the reason when there is one.
data class GrowthResult(
    val re: String,
    val verb: String,
    val ok: Boolean,
    val error: String? = null,
    val result: Any? = null,
) {
    /// The sentence a wrapper shows under a read that failed, or `null` if it did not.
    val sentence: String?
        get() = if (ok) null else (error ?: FAILED)

    /// The listening cards. Null when the body did not come back as a list under `cards`.
    val cards: List<GrowthCard>?
        get() = list("cards", GrowthCard::decode)

    /// The journal rows. Null when the body did not come back as a list under `entries`.
    val entries: List<GrowthJournalRow>?
        get() = list("entries", GrowthJournalRow::decode)

    /// The past goals. Null when the body did not come back as a list under `goals`.
    val pastGoals: List<GrowthPastGoal>?
        get() = list("goals", GrowthPastGoal::decode)

    /// The single entry under `entry`. Null when the body has none or it will not decode.
    val entry: GrowthJournalEntry?
        get() = field("entry", GrowthJournalEntry::decode)

    /// Every row in the body's named list. A row that will not decode fails the whole list, so a
    /// half-read list never reaches the surface.
    private fun <T> list(key: String, each: (JSONObject) -> T): List<T>? {
        // A failed result gives null even if it carried a body, so a rejected reply is never read
        // as data.
        if (!ok) return null
        val body = result as? JSONObject ?: return null
        // A missing key gives null rather than an empty list, so an absent list stays distinct
        // from an empty one.
        if (!body.has(key)) return null
        return try {
            loopList(body, key, each)
        } catch (e: Exception) {
            null
        }
    }

    /// The body's named object, or null when there is none by that name.
    private fun <T> field(key: String, read: (JSONObject) -> T): T? {
        if (!ok) return null
        val body = result as? JSONObject ?: return null
        // optJSONObject also gives null when the key holds something other than an object.
        val inner = body.optJSONObject(key) ?: return null
        return try {
            read(inner)
        } catch (e: Exception) {
            null
        }
    }

    companion object {
        /// The sentence a failed-but-unexplained read falls back to.
        const val FAILED = "\u0000failed"

        /// The sentence a read that nothing ever answered falls back to.
        const val NO_ANSWER = "\u0000no-answer"

        /// The sentence a read asked while the WebSocket was down falls back to.
        const val NOT_CONNECTED = "\u0000not-connected"

        /// Decodes one result frame. A body without a non-empty `re` is dropped; a missing `verb` reads
        /// as empty and a missing `ok` as false.
        fun decode(payload: Any?): GrowthResult? {
            val body = payload as? JSONObject ?: return null
            // A missing, non-string or empty `re` drops the frame, since the reply could not be
            // correlated.
            val re = (body.opt("re") as? String).takeIf { !it.isNullOrEmpty() } ?: return null
            // An empty error counts as none, so `sentence` falls back to FAILED.
            val error = (body.opt("error") as? String).takeIf { !it.isNullOrEmpty() }
            val verb = body.opt("verb") as? String ?: ""
            // Only a JSON boolean counts; a string "true" reads as false.
            val ok = body.opt("ok") as? Boolean ?: false
            // An explicit JSON null is stored as Kotlin null, the same as a missing `result`.
            val result = body.opt("result")?.takeIf { it != JSONObject.NULL }
            return GrowthResult(re, verb, ok, error, result)
        }

        /// The failed result for a read that got no reply.
        fun unanswered(re: String, verb: GrowthVerb, connected: Boolean): GrowthResult =
            GrowthResult(
                re = re,
                verb = verb.wire,
                ok = false,
                error = if (connected) NO_ANSWER else NOT_CONNECTED,
            )
    }
}
