package glass.relay.bridge.people

import org.json.JSONArray

/**
 * The account's relay line, as one row of `box_lines`.
 */
data class RelayLine(
    val number: String? = null,
    val country: String = "",
    val boughtAt: Long? = null,
    val recordCalls: Boolean = true,
    val contactsRing: Boolean = true,
    val displayName: String = "",
    val language: String = "",
    val knownCount: Int = 0,
    val knownAt: Long? = null,
) {
    /** True when a number is set. */
    val hasNumber: Boolean get() = !number.isNullOrEmpty()

    /** The number spelled out, or null when there is none. */
    val spelled: String? get() = number?.takeIf { it.isNotEmpty() }?.let(MobileNumber::spelled)

    companion object {
        const val COLUMNS =
            "number,country,bought_at,record_calls,contacts_ring,display_name,language,known_count,known_at"

        /** The line assumed when the account has no row. */
        val STANDARD = RelayLine()

        val LANGUAGES = listOf("", "")

        /** Reads the `box_lines` rows: none gives [STANDARD], one gives that line, more give null. */
        fun decodeRows(body: String): RelayLine? = PeopleJson.read {
            val array = try {
                JSONArray(body)
            } catch (e: Exception) {
                throw Unreadable()
            }
            val rows = (0 until array.length()).map { row(array.get(it)) }
            when (rows.size) {
                0 -> STANDARD // no row yet
                1 -> rows[0]
                else -> null
            }
        }

        private fun row(value: Any?): RelayLine {
            val r = PeopleJson.obj(value)
            return RelayLine(
                number = PeopleJson.strNonEmpty(r, "number"),
                country = PeopleJson.strOr(r, "country"),
                boughtAt = PeopleJson.dateLoose(r, "bought_at"),
                recordCalls = PeopleJson.bool(r, "record_calls", fallback = true),
                contactsRing = PeopleJson.bool(r, "contacts_ring", fallback = true),
                displayName = PeopleJson.strOr(r, "display_name"),
                language = PeopleJson.strOr(r, "language", ""),
                knownCount = PeopleJson.int(r, "known_count", fallback = 0),
                knownAt = PeopleJson.dateLoose(r, "known_at"),
            )
        }

        /**
         * Whether to offer getting a number: there is a box, an owner phone is
         * known, and the line has no number yet.
         */
        fun offersGetNumber(hasBox: Boolean, ownerPhone: String?, line: RelayLine?): Boolean =
            hasBox && !ownerPhone.isNullOrEmpty() && (line == null || !line.hasNumber)
    }
}
