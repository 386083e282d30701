package glass.relay.bridge.door

import java.util.Base64
import java.util.LinkedHashMap
import org.json.JSONObject

/**
 * The JSON frames of the tunnel: requests and cancellations going out, replies coming back.
 */
object TunnelWire {

    /** A request frame: the exchange's id, what to ask, and the body it is asked with. */
    fun request(
        id: String,
        method: String,
        path: String,
        headers: Map<String, String>,
        body: ByteArray?,
    ): String {
        val frame = JSONObject()
            .put("", id)
            .put("kind", "req")
            .put("method", method.uppercase())
            .put("path", path)
        if (headers.isNotEmpty()) frame.put("headers", JSONObject(headers))
        if (body != null && body.isNotEmpty()) {
            frame.put("body", Base64.getEncoder().encodeToString(body))
            frame.put("", true)
        }
        return frame.toString()
    }

    /** A cancellation of the exchange [id]. */
    fun cancel(id: String): String = JSONObject().put("", id).put("kind", "cancel").toString()

    /** The exchange id [frame] carries; empty when the frame is not JSON. */
    internal fun idOf(frame: String): String =
        try {
            JSONObject(frame).optString("")
        } catch (e: Exception) {
            ""
        }

    /**
     * A reply frame's parts. A body arrives raw or base64-encoded, as the frame's flag
     * says. Null for a frame that is not JSON at all.
     */
    fun reply(text: String): Reply? {
        val frame = try {
            JSONObject(text)
        } catch (e: Exception) {
            return null
        }
        val headers = frame.optJSONObject("headers")?.let { o ->
            val map = LinkedHashMap<String, String>()
            for (name in o.keys()) (o.opt(name) as? String)?.let { map[name] = it }
            map
        }.orEmpty()
        val data = frame.optString("data", "")
        val payload = when {
            data.isEmpty() -> ByteArray(0)
            frame.optBoolean("", false) ->
                try {
                    Base64.getDecoder().decode(data)
                } catch (e: IllegalArgumentException) {
                    ByteArray(0)
                }
            else -> data.toByteArray(Charsets.UTF_8)
        }
        return Reply(
            id = frame.optString("", ""),
            kind = frame.optString("kind", ""),
            status = frame.optInt("status", 0),
            headers = headers,
            message = frame.optString("message", ""),
            payload = payload,
        )
    }

    /** One frame coming back, already read as far as this protocol reads it. */
    class Reply(
        val id: String,
        val kind: String,
        val status: Int,
        val headers: Map<String, String>,
        val message: String,
        /** Empty when the frame carried no data or its base64 did not decode. */
        val payload: ByteArray,
    )
}
