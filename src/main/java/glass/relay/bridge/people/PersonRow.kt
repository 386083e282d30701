/*
 * Summarises one person for a list. from reads a JSON object into a row and fills absent text,
 * flag and count fields with defaults. displayName and line then give text ready to show.
 */
package glass.relay.bridge.people

import org.json.JSONObject

data class PersonRow(
    val id: String,
    val name: String,
    val org: String = "",
    val title: String = "",
    val known: Boolean = false,
    val handles: HandleCounts = HandleCounts(),
    val lastAt: Long? = null,
) {
    /**
     * A name that is blank after trimming, such as "  ", shows as a dash.
     */
    val displayName: String get() = name.trim().ifEmpty { "—" }

    /** Title and org joined, blank parts left out. */
    val line: String
        get() = listOf(title, org)
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .joinToString(" · ")

    /**
     * Handle counts per kind; each starts at zero, so a row with no handles still has a value.
     */
    data class HandleCounts(
        val phone: Int = 0,
        val email: Int = 0,
        val instagram: Int = 0,
        val linkedin: Int = 0,
        val facebook: Int = 0,
    )

    companion object {
        internal fun from(v: Any?): PersonRow {
            val o = PeopleJson.obj(v)
            // handles may be absent or JSON null, which gives zero counts, but any other
            // non-object value throws Unreadable instead of being ignored.
            val h = o.opt("handles").let { it as? JSONObject ?: if (o.has("handles") && o.opt("handles") != JSONObject.NULL) throw Unreadable() else null }
            return PersonRow(
                id = PeopleJson.str(o, "id"),
                name = PeopleJson.strOr(o, "name"),
                org = PeopleJson.strOr(o, "org"),
                title = PeopleJson.strOr(o, "title"),
                known = PeopleJson.bool(o, "known", false),
                handles = h?.let {
                    HandleCounts(
                        phone = PeopleJson.int(it, "phone", 0),
                        email = PeopleJson.int(it, "email", 0),
                        instagram = PeopleJson.int(it, "instagram", 0),
                        linkedin = PeopleJson.int(it, "linkedin", 0),
                        facebook = PeopleJson.int(it, "facebook", 0),
                    )
                } ?: HandleCounts(),
                lastAt = PeopleJson.dateOpt(o, "last_at"),
            )
        }
    }
}
