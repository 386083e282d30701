package glass.relay.bridge.nav

import org.json.JSONObject

/**
 * A `nav.request` off the wire: what to do ([actionWord], read as [action]), where to go
 * ([query]) and how ([mode]).
 */
data class NavRequest(
    val requestID: String,
    val actionWord: String,
    val query: String,
    val mode: NavMode,
) {
    /** The action the word names, or `null` when it names none. */
    val action: NavAction? get() = NavAction.of(actionWord)

    companion object {
        /**
         * Read a `nav.request` payload, `null` when it isn't a JSON object or its `request_id`
         * is missing or empty.
         */
        fun decode(payload: Any?): NavRequest? {
            val fields = payload as? JSONObject ?: return null
            val requestID = fields.opt("request_id") as? String ?: ""
            if (requestID.isEmpty()) return null
            return NavRequest(
                requestID = requestID,
                actionWord = (fields.opt("action") as? String ?: "").trim(),
                query = (fields.opt("query") as? String ?: "").trim(),
                mode = NavMode.of(fields.opt("mode") as? String),
            )
        }
    }
}
