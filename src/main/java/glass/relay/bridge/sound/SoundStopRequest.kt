/*
 * Decodes a `sound.stop` payload into the request ID to stop, giving null when the payload isn't a
 * JSON object or has no ID.
 */
package glass.relay.bridge.sound

import org.json.JSONObject

/** The directive that stops whatever is playing. */
data class SoundStopRequest(val requestID: String) {
    companion object {
        fun decode(payload: Any?): SoundStopRequest? {
            val item = payload as? JSONObject
            // A missing or empty `request_id` both end up as an empty string here.
            val id = item?.optString("request_id", "").orEmpty()
            return if (id.isEmpty()) null else SoundStopRequest(id)
        }
    }
}
