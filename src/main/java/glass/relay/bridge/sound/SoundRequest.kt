package glass.relay.bridge.sound

import org.json.JSONObject
import java.net.URI

/**
 * A request to play sound, decoded from a sound.* frame.
 */
data class SoundRequest(
    val requestID: String,
    val source: Source,

    /** What is playing, or empty. */
    val title: String = "",

    val startMs: Long? = null,

    val tag: SoundTag? = null,
) {
    /** Where the sound comes from. A request has exactly one of these. */
    sealed class Source {

        /** An http or https link. */
        data class Link(val url: String) : Source()

        /** A stream of [bytes] bytes of type [mime], sent over in chunks. */
        data class Stream(val bytes: Long, val mime: String) : Source()
    }

    companion object {
        const val PLAY = "sound.play"
        const val STOP = "sound.stop"
        const val WANT = "sound.want"
        const val CHUNK = "sound.chunk"
        const val RESULT = "sound.result"

        /** Returns null when the payload is not a well-formed request. */
        fun decode(payload: Any?): SoundRequest? {
            val o = payload as? JSONObject ?: return null
            val id = o.optString("request_id", "")
            if (id.isEmpty()) return null

            val title = o.optString("title", "").trim()
            val startRaw = o.optDouble("start_ms", Double.NaN)
            // Missing, NaN, infinite, zero and negative start_ms all mean no start; fractions are
            // cut, so 1500.9 becomes 1500.
            val start = if (
                startRaw.isFinite() && startRaw >= 1.0
            ) startRaw.toLong() else null
            val tag = SoundTag.parse(o.opt("tag") as? String)

            // When stream is true the url field is ignored entirely.
            if (o.optBoolean("stream", false)) {
                val bytes = o.optLong("bytes", 0L)
                val mime = o.optString("mime", "").trim()
                // A stream with no positive byte count or no mime type rejects the whole request.
                if (bytes <= 0 || mime.isEmpty()) return null
                return SoundRequest(id, Source.Stream(bytes, mime), title, start, tag)
            }

            val url = o.optString("url", "").trim()
            if (url.isEmpty()) return null
            val uri = try { URI(url) } catch (e: Exception) { return null }
            val scheme = uri.scheme?.lowercase()
            if (scheme != "http" && scheme != "https") return null
            // A link without a host, as in the opaque "http:foo", is rejected.
            if (uri.host.isNullOrEmpty()) return null
            // The trimmed text is kept as sent; the scheme check ignores case, so "HTTPS" passes.
            return SoundRequest(id, Source.Link(url), title, start, tag)
        }

        fun want(requestID: String, offset: Long, length: Long): JSONObject =
            JSONObject().put("request_id", requestID).put("offset", offset)
                .put("length", length)
    }
}
