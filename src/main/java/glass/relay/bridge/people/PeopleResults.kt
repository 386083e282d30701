package glass.relay.bridge.people

import org.json.JSONException
import org.json.JSONObject

/**
 * `people.results` — the results of a people search, id-echoed (`re`) to the `people.search`
 * that asked; a missing `state` reads as `failed`.
 */
data class PeopleResults(
    val re: String,
    val query: String,
    val state: String,
    val results: List<Hit> = emptyList(),
    val error: String? = null,
) {
    /** True when the search finished with state `done`. */
    val done: Boolean get() = state == "done"

    /** One hit — a person plus why they matched. */
    data class Hit(val id: String, val name: String, val why: String = "")

    companion object {
        /** A tolerant read of one `people.results`. */
        fun decode(payload: Any?): PeopleResults? = PeopleJson.read {
            val o = PeopleJson.obj(payload)
            PeopleResults(
                re = PeopleJson.strOr(o, "re"),
                query = PeopleJson.strOr(o, "query"),
                state = PeopleJson.strOr(o, "state", "failed"),
                results = PeopleJson.list(o, "results") { e ->
                    val ho = PeopleJson.obj(e)
                    Hit(PeopleJson.str(ho, "id"), PeopleJson.strOr(ho, "name"), PeopleJson.strOr(ho, "why"))
                },
                error = PeopleJson.strNonEmpty(o, "error"),
            )
        }

        /** A query trimmed to the wire cap (a silly-long search still goes through usefully). */
        const val MAX_QUERY = 300

        /** The `people.search` body for [query], trimmed to [MAX_QUERY]; null when nothing's typed. */
        @Throws(JSONException::class)
        fun search(query: String): JSONObject? {
            // Trimming comes first, so a whitespace-only query counts as nothing typed and yields
            // null.
            val q = query.trim()
            if (q.isEmpty()) return null
            // The cap applies to the trimmed text: a query of 350 characters after trimming sends
            // only the first 300.
            return JSONObject().put("query", q.take(MAX_QUERY))
        }
    }
}
