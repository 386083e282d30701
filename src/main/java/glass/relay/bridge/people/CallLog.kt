package glass.relay.bridge.people

import org.json.JSONException
import org.json.JSONObject

/** A page of the call log: the calls, and whether older ones remain to be asked for. */
data class CallLog(
    val calls: List<CallItem> = emptyList(),
    val more: Boolean = false,
) {
    /**
     * Returns the first row with this id, or null when none matches.
     */
    fun call(id: String): CallItem? = calls.find { it.id == id }

    /** The rows worth a remark or a badge — a message waiting, a voicemail, a missed call, anything
     *  you have not yet seen — newest first. Voicemails ride along even once seen. */
    fun recent(limit: Int = 8): List<CallItem> = calls
        .filter { it.isVoicemail || it.tookMessage || it.isMissed || !it.seen }
        .sortedByDescending { it.startedAt }
        .take(limit)

    /** The calls with one person, newest first. */
    fun with(person: String): List<CallItem> = calls
        .filter { it.personId == person }
        .sortedByDescending { it.startedAt }

    companion object {
        /** Decode a `call.log`. */
        fun decode(payload: Any?): CallLog? =
            PeopleJson.read {
                val j = obj(payload)
                CallLog(
                    calls = list(j, "calls") { CallItem.from(it) },
                    more = bool(j, "more", false),
                )
            }

        /** A log request — calls before a horizon, or the newest `limit` rows. The horizon is sent in
         *  whole seconds; the limit is kept within 1..100. */
        fun request(beforeMs: Long? = null, limit: Int? = null): JSONObject =
            JSONObject().apply {
                // floorDiv rounds toward negative infinity, so 1999 ms becomes 1 second and -1 ms
                // becomes -1, where plain division would give 0.
                beforeMs?.let { put("before", Math.floorDiv(it, 1000L)) }
                // An out-of-range limit is clamped rather than refused, so 0 becomes 1 and 500
                // becomes 100.
                limit?.let { put("limit", it.coerceIn(1, 100)) }
            }

        /** Marks one row as seen. */
        fun seen(id: String): JSONObject = JSONObject().put("id", id)

        /** Removes one row from the log. */
        @Throws(JSONException::class)
        fun remove(id: String): JSONObject = JSONObject().put("id", id)
    }
}
