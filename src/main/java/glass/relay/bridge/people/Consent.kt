package glass.relay.bridge.people

import org.json.JSONException
import org.json.JSONObject

/**
 * expired is taken from the server as sent; ConsentBasis.isExpired computes lapse locally instead.
 */
data class Consent(
    val basis: String,
    val note: String = "",
    val at: String? = null,
    val expiresAt: String? = null,
    val by: String = "owner",
    /** Whether the server reports this consent as expired. */
    val expired: Boolean = false,
) {
    /**
     * Null when basis matches no known wire value, so unknown bases survive decoding.
     */
    val kind: ConsentBasis? get() = ConsentBasis.of(basis)

    companion object {
        fun decode(v: Any?): Consent {
            val o = PeopleJson.obj(v)
            return Consent(PeopleJson.str(o, "basis"), PeopleJson.strOr(o, "note"),
                    PeopleJson.strNonEmpty(o, "at"),
                    PeopleJson.strNonEmpty(o, "expires_at"),
                    PeopleJson.strOr(o, "by", "owner"),
                    PeopleJson.bool(o, "expired", false))
        }

        /** The JSON body a consent grant is sent as; `at` is left out when empty. */
        @Throws(JSONException::class)
        fun payload(basis: ConsentBasis, note: String, at: String?): JSONObject =
            JSONObject().put("basis", basis.wire).put("note", note).apply {
                // A null or empty `at` leaves the key out entirely rather than sending it blank.
                CrmWire.nonEmpty(at)?.let { put("at", it) }
            }
    }
}
