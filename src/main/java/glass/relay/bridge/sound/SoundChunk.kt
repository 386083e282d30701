package glass.relay.bridge.sound

import java.util.Base64

import org.json.JSONObject

/** One stream message carrying sound bytes. The `body` field carries
 *  the chunk's bytes inline, base64 encoded. A message may also carry
 *  a `final` flag and an `error`. */
class SoundChunk(
    val requestID: String,
    val offset: Long,
    val data: ByteArray,
    val final: Boolean,
    val error: String = "",
) {
    companion object {
        /** Decodes the chunk a stream message carries. Null for anything
         *  not shaped like one. */
        fun decode(payload: Any?): SoundChunk? {
            val json = payload as? JSONObject ?: return null
            val requestID = json.optString("request_id", "")
            // A message without request_id cannot be matched to a request, so it is not a chunk.
            if (requestID.isEmpty()) return null
            val body = json.optString("body", "")
            // An empty body gives empty data, as in a message that only carries final or error.
            val data: ByteArray = if (body.isEmpty()) {
                ByteArray(0)
            } else {
                try {
                    Base64.getDecoder().decode(body)
                } catch (_: IllegalArgumentException) {
                    // Malformed base64 drops the whole message rather than passing on partial
                    // bytes.
                    return null
                }
            }
            return SoundChunk(
                requestID = requestID,
                offset = json.optLong("offset", 0),
                data = data,
                final = json.optBoolean("final", false),
                error = json.optString("error", ""),
            )
        }
    }
}
