package glass.relay.bridge.location

import org.json.JSONObject

data class LocationRequest(
    val requestID: String,
    val why: String,
) {
    companion object {
        /** A location fix is wanted. */
        const val REQUEST = "location.request"

        /** The answer to a [REQUEST]. */
        const val RESULT = "location.result"

        /**
         * Read a `location.request` payload, `null` when it isn't a JSON object or
         * its `request_id` is missing or empty.
         */
        fun decode(payload: Any?): LocationRequest? {
            val fields = payload as? JSONObject ?: return null
            // A missing or non-string request_id becomes empty, so the one check below rejects
            // both.
            val requestID = fields.opt("request_id") as? String ?: ""
            if (requestID.isEmpty()) return null
            // Only request_id is required; a missing why becomes empty.
            return LocationRequest(
                requestID = requestID,
                why = fields.opt("why") as? String ?: "",
            )
        }
    }
}
