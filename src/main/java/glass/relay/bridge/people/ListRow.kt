package glass.relay.bridge.people

/**
 * A note list in its summary form - the row the Lists screen draws. [tempDefault] is the list's
 * `temp_default`, read under a different name.
 *
 * Built by [decode] from the loose JSON helpers in [PeopleJson].
 */
data class ListRow(
    val id: String,
    val name: String,
    val count: Int = 0,
    val tempDefault: String = "",
    val source: String = "",
    val createdAt: Long? = null,
) {
    companion object {
        /**
         * Takes Any? so a raw array element can be passed in as it is. Always returns a row, never
         * null, and createdAt is the only field that may stay null.
         */
        fun decode(v: Any?): ListRow {
            val o = PeopleJson.obj(v)
            return ListRow(
                id = PeopleJson.str(o, "id"),
                name = PeopleJson.str(o, "name"),
                count = PeopleJson.int(o, "count", 0),
                tempDefault = PeopleJson.strOr(o, "temp_default"),
                source = PeopleJson.strOr(o, "source"),
                createdAt = PeopleJson.dateLoose(o, "created_at"),
            )
        }
    }
}
