package glass.relay.bridge.computers

import org.json.JSONObject

/**
 * One computer joined to the account. [kind] decides [isAppliance]; [reachable] tells whether
 * it can be reached; [why] is an owner-facing reason text.
 */
data class JoinedComputer(
    val name: String,
    val kind: String = "personal",
    val reachable: Boolean = false,
    val why: String = "",
) {
    /**
     * The match ignores case, so "Appliance" counts; every other kind, including "personal", does
     * not.
     */
    val isAppliance: Boolean get() = kind.lowercase() == "appliance"

    companion object {
        /**
         * Decode one computer entry. A null or nameless entry decodes to null; an empty kind
         * becomes "personal".
         */
        fun decode(o: JSONObject?): JoinedComputer? {
            o ?: return null
            val name = o.optString("name", "").takeUnless { it.isEmpty() } ?: return null
            return JoinedComputer(
                name = name,
                kind = o.optString("kind", "").ifEmpty { "personal" },
                reachable = o.optBoolean("reachable", false),
                why = o.optString("why", ""),
            )
        }
    }
}
