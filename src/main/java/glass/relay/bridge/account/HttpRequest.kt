package glass.relay.bridge.account

import org.json.JSONObject

/**
 * One HTTP request: a [method], a [url], the [headers], and an optional JSON [body] text.
 */
data class HttpRequest(
    val method: String,
    val url: String,
    val headers: Map<String, String>,
    val body: String?,
) {
    /** The body parsed as a JSON object, or null if there's no valid JSON body. */
    fun jsonBody(): JSONObject? = body?.let {
        try {
            JSONObject(it)
        } catch (e: Exception) {
            null
        }
    }
    /**
     * Prints only method and URL, so headers and body never show up when the request is printed.
     */
    override fun toString(): String = "HttpRequest($method $url)"
}
