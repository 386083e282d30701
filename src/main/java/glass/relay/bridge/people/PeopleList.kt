package glass.relay.bridge.people

import org.json.JSONObject

/**
 * `people.state` — one page of the people table. `cursor` is null on the last page;
 * a non-null cursor means another `people.request` with `after=cursor` continues.
 */
data class PeopleList(
    val people: List<PersonRow> = emptyList(),
    val cursor: String? = null,
    val total: Int = 0,
) {
    val hasMore: Boolean get() = cursor != null
    val isEmpty: Boolean get() = people.isEmpty()

    /** [page] appended to this list (for cursor pagination), de-duplicated by id, existing order kept. */
    fun appending(page: PeopleList): PeopleList {
        val seen = people.map { it.id }.toMutableSet()
        // Keeps rows whose id is new, and set.add also drops repeats within the page itself. Ids
        // a,b plus a page of b,c,c give a,b,c.
        val merged = people + page.people.filterNot { !seen.add(it.id) }
        // Cursor and total come from the newer page, so hasMore follows the last page fetched.
        return PeopleList(merged, page.cursor, page.total)
    }

    companion object {
        /** A tolerant read of one `people.state` (list) page. */
        fun decode(payload: Any?): PeopleList? = PeopleJson.read {
            val o = PeopleJson.obj(payload)
            val people = PeopleJson.list(o, "people") { PersonRow.from(it) }
            PeopleList(people, PeopleJson.strNonEmpty(o, "cursor"), PeopleJson.int(o, "total", people.size))
        }

        /** The `people.request` body for one page; the limit is clamped to 1..200. */
        fun request(after: String? = null, limit: Int? = null): JSONObject = JSONObject().apply {
            // An empty cursor is left out, the same as null.
            if (!after.isNullOrEmpty()) put("after", after)
            if (limit != null) put("limit", limit.coerceIn(1, 200))
        }
    }
}
