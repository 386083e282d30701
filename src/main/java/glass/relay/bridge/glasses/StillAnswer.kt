/*
 * Builds the JSON replies to a still request; both kinds echo the request id and report stored as
 * false.
 */
package glass.relay.bridge.glasses

import java.util.Base64

import org.json.JSONObject

/** Answers to a [StillRequest]. */
object StillAnswer {
    /**
     * The photo bytes go out Base64-encoded, beside their mime type.
     */
    fun picture(requestId: String, photo: GlassesPhoto): JSONObject = JSONObject()
        // the request id goes out under both keys
        .put("request_id", requestId).put("id", requestId)
        .put("mime", photo.mime)
        .put("data", Base64.getEncoder().encodeToString(photo.data))
        .put("stored", false)

    fun refused(requestId: String, reason: String): JSONObject = JSONObject()
        .put("request_id", requestId).put("id", requestId)
        .put("stored", false)
        .put("error", reason)
}
