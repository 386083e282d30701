package glass.relay.bridge.day

import org.json.JSONObject

/**
 * A `recording.cut` request off the wire. The correlation id is opaque here — it is only
 * echoed back on the [RecordingCutReply], never invented or changed.
 */
data class RecordingCutRequest(
    /** Correlation id; echoed back verbatim on the [RecordingCutReply]. */
    val requestID: String,
) {
    companion object {
        const val CUT = "recording.cut"
        const val RESULT = "recording.result"

        /**
         * Decode a `recording.cut` payload — `{request_id}`. A missing / empty `request_id`
         * decodes to `null`: without it there is nothing to echo. Returns `null` for any
         * payload that is not a JSON object too.
         */
        fun decode(payload: Any?): RecordingCutRequest? {
            // A null or non-object payload is rejected rather than thrown on.
            val obj = payload as? JSONObject ?: return null
            // An absent key gives the empty default; a number such as 42 comes back as "42".
            val requestID = obj.optString("request_id", "")
            if (requestID.isEmpty()) return null
            return RecordingCutRequest(requestID)
        }
    }
}
