package glass.relay.bridge.people

import org.json.JSONObject

/** Builds a `call.place` payload. */
object CallPlace {
    enum class Kind(val wire: String) {
        HOLD("hold"),
        PUT_THROUGH("put_through"),
        CALL_ME("call_me"),
    }

    /** Builds the payload, or null when the purpose is unknown, or when a kind other than `call_me`
     *  lacks a `to` of the form `+` followed by 8 to 15 digits.
     *
     *  `personId` is sent only when not empty; `keep` only when not null. */
    fun payload(
        kind: Kind,
        to: String?,
        purpose: String,
        personId: String? = null,
        keep: Boolean? = null,
    ): JSONObject? {
        // An unknown purpose rejects the whole payload before anything is built.
        val p = PersonActions.purpose(purpose) ?: return null
        val o = JSONObject().put("kind", kind.wire).put("purpose", p)
        when (kind) {
            Kind.CALL_ME -> {} // call_me carries no number
            else -> {
                val number = to ?: return null
                // The number needs a leading "+" and only digits after it, 8 to 15 of them. For
                // example, "+12345678" is the shortest that passes.
                if (!number.startsWith("+") ||
                    number.drop(1).any { it !in '0'..'9' } ||
                    number.length - 1 !in 8..15) return null
                o.put("to", number)
            }
        }
        // An empty id is left out, just like a null one.
        if (!personId.isNullOrEmpty()) o.put("person_id", personId)
        if (keep != null) o.put("keep", keep)
        return o
    }
}
