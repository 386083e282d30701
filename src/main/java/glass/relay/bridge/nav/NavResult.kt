package glass.relay.bridge.nav

import org.json.JSONObject

/**
 * The answer to one [NavRequest], sent as a `nav.result`: whether it went ([ok]), the sentence to
 * say ([message]) and, on a refusal, the machine [code].
 */
data class NavResult(
    val requestID: String,
    val ok: Boolean,
    val message: String,
    val code: NavCode? = null,
) {
    /** The `nav.result` payload: `request_id`, `ok`, `message`, and `code` on a refusal. */
    fun payload(): JSONObject {
        val payload = JSONObject().put("request_id", requestID).put("ok", ok).put("message", message)
        code?.let { payload.put("code", it.wire) }
        return payload
    }

    companion object {
        /** The directions went out; [message] says where. */
        fun started(request: NavRequest, message: String) = NavResult(request.requestID, true, message)

        /** Turned down for [refusal], worded by [words]. */
        fun refused(request: NavRequest, refusal: NavRefusal, words: NavWords) =
            NavResult(request.requestID, false, words.refusal(refusal, request.mode), refusal.code)
    }
}
