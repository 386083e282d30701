/*
 * Represents a person's contact card and builds it from loosely typed JSON through the PeopleJson
 * helpers. Both from() factories first turn the raw value into an object with PeopleJson.obj, then
 * read id, kind and value with str and the remaining text fields with strOr. Each Handle formats
 * itself according to its kind. The card derives a display name, per-kind handle lists and
 * non-blank facts from its own fields.
 */
package glass.relay.bridge.people

data class PersonCard(
    val id: String,
    val name: String,
    val org: String = "",
    val title: String = "",
    val place: String = "",
    val note: String = "",
    val known: Boolean = false,
    val knownBy: String = "",
    val handles: List<Handle> = emptyList(),
    val sources: List<Source> = emptyList(),
) {
    enum class Fact { COMPANY, TITLE, PLACE }

    data class Handle(
        val kind: String,
        val value: String,
        val label: String = "",
        val source: String = "",
    ) {
        // A phone handle in international form: "+" followed by 8 to 15 digits.
        val isDialable: Boolean
            get() = kind == "phone" && run {
                // drop(1) always removes the first character, so the startsWith check on the next
                // line is what guarantees that character was "+". For example, "+33612345678"
                // leaves 11 digits and is dialable.
                val digits = value.drop(1)
                value.startsWith("+") && digits.length in 8..15 && digits.all { it in '0'..'9' }
            }

        val isMobile: Boolean
            get() {
                val l = label.lowercase()
                // The lowercased label is matched by substring, not equality, so labels such as
                // "Mobile (work)" or "My iPhone" count as mobile.
                return listOf("mobile", "iphone", "cell", "portable", "cellulaire").any { it in l }
            }

        val spelled: String
            get() = when (kind) {
                "phone" -> MobileNumber.spelled(value)
                "instagram" -> if (value.startsWith("@")) value else "@$value"
                else -> value
            }

        companion object {
            fun from(value: Any?): Handle {
                val json = PeopleJson.obj(value)
                return Handle(
                    kind = PeopleJson.str(json, "kind"),
                    value = PeopleJson.str(json, "value"),
                    label = PeopleJson.strOr(json, "label"),
                    source = PeopleJson.strOr(json, "source"),
                )
            }
        }
    }

    data class Source(val source: String, val since: Long? = null)

    val displayName: String
        get() {
            val trimmed = name.trim()
            if (trimmed.isNotEmpty()) return trimmed
            // A name of only spaces counts as empty. The card then falls back to the first
            // handle's spelled form, or a dash when there are no handles.
            return handles.firstOrNull()?.spelled ?: "—"
        }

    fun handles(kind: String): List<Handle> = handles.filter { it.kind == kind }

    /**
     * Facts keep the fixed order COMPANY, TITLE, PLACE, and blank values are dropped, so an org of
     * "  " yields no COMPANY entry.
     */
    val facts: List<Pair<Fact, String>>
        get() = listOf(
            Fact.COMPANY to org.trim(),
            Fact.TITLE to title.trim(),
            Fact.PLACE to place.trim(),
        ).filter { it.second.isNotEmpty() }

    companion object {
        fun from(value: Any?): PersonCard {
            val json = PeopleJson.obj(value)
            return PersonCard(
                id = PeopleJson.str(json, "id"),
                name = PeopleJson.strOr(json, "name"),
                org = PeopleJson.strOr(json, "org"),
                title = PeopleJson.strOr(json, "title"),
                place = PeopleJson.strOr(json, "place"),
                note = PeopleJson.strOr(json, "note"),
                known = PeopleJson.bool(json, "known", false),
                knownBy = PeopleJson.strOr(json, "known_by"),
                handles = PeopleJson.list(json, "handles", Handle::from),
                sources = PeopleJson.list(json, "sources") { raw ->
                    val m = PeopleJson.obj(raw)
                    Source(
                        source = PeopleJson.str(m, "source"),
                        since = PeopleJson.dateLoose(m, "since"),
                    )
                },
            )
        }
    }
}
