package glass.relay.bridge.accounts

import org.json.JSONObject

/**
 * One of the user's standing instructions: "do not ask me for this again".
 *
 * The id `"$connector/$effect"` identifies the instruction.
 */
data class StandingAllow(val connector: String, val effect: String, val destination: String?, val grantedAt: Long) {

    /**
     * The destination is not part of the id, so entries that differ only in destination share one
     * id.
     */
    val id: String get() = "$connector/$effect"

    /** The name to show: the destination when there is one, otherwise the connector. */
    val appName: String get() = destination?.takeIf { it.isNotEmpty() } ?: this.connector

    /** Wire body for a `standing.revoke`. */
    val revokePayload: JSONObject get() = JSONObject().put("connector", connector).put("effect", effect)

    companion object {
        const val PATH = "/v1/standing"
        const val RESULT = "standing.result"
        const val REVOKE = "standing.revoke"

        /**
         * Reads the `standing` array of [o]. Returns `null` when [o] is null or has no such array.
         * An entry naming no connector, or one whose effect is not `send`, is dropped rather than
         * shown.
         */
        fun list(o: JSONObject?): List<StandingAllow>? {
            // A missing object or array yields null, while an empty array yields an empty list.
            o ?: return null
            val rows = o.optJSONArray("standing") ?: return null
            val out = mutableListOf<StandingAllow>()
            for (i in 0 until rows.length()) {
                val r = rows.optJSONObject(i) ?: continue
                val connector = r.str("connector")?.takeIf { it.isNotEmpty() } ?: continue
                val effect = r.str("effect")?.takeIf { it == "send" } ?: continue
                // A missing granted_at is read as 0.
                out += StandingAllow(connector, effect, r.str("destination"), r.long("granted_at") ?: 0L)
            }
            return out
        }
    }
}
