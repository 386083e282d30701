package glass.relay.bridge.people

import java.net.URI
import org.json.JSONObject

/**
 * Request bodies for the Instagram connection and the callback check.
 */
object IGConnection {
    /**
     * The callback URI. A URL matches only on this exact scheme, host and path
     * (query and fragment are ignored).
     */
    const val CALLBACK = "glass.relay://composio/callback"

    /**
     * A malformed URL yields false rather than throwing.
     */
    fun isCallback(url: String): Boolean = try {
        val u = URI(url)
        // Scheme and host are compared case-insensitively, but the path must match exactly, so
        // `/callback/` and `/Callback` do not match.
        u.scheme?.lowercase() == "glass.relay" &&
            u.host?.lowercase() == "composio" &&
            u.path == "/callback"
    } catch (e: Exception) { false }

    fun connect(): JSONObject = JSONObject().put("client", "app")

    fun request(): JSONObject = JSONObject()

    fun disconnect(): JSONObject = JSONObject()

    /** [limit] is clamped to 1..100. */
    fun thread(personId: String, before: String? = null, limit: Int? = null): JSONObject =
        JSONObject().put("person_id", personId).apply {
            CrmWire.nonEmpty(before)?.let { put("before", it) }
            // For example, 0 is sent as 1 and 500 as 100. A null limit leaves the key out.
            limit?.let { put("limit", it.coerceIn(1, 100)) }
        }
}
