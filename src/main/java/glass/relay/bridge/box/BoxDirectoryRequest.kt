package glass.relay.bridge.box

import glass.relay.bridge.account.AccountEndpoint
import glass.relay.bridge.account.HttpRequest

import org.json.JSONArray
import org.json.JSONObject

/** Ask, and say exactly what was heard. */
object BoxDirectoryRequest {

    /** The columns read from the boxes table. */
    const val COLUMNS = "box_id,relay_url"

    /** Lists the boxes of the signed-in account; at most two are asked for. */
    fun mine(endpoint: AccountEndpoint, accessToken: String): HttpRequest = HttpRequest(
        method = "GET",
        url = "${endpoint.url.trimEnd('/')}/rest/v1/boxes?select=$COLUMNS&limit=2",
        headers = mapOf(
            // Both the api key and the user's token are sent.
            "apikey" to endpoint.anonKey,
            "Authorization" to "Bearer $accessToken",
            "Accept" to "application/json",
        ),
        body = null,
    )

    /** Builds the `wake_my_box` call. */
    fun wake(endpoint: AccountEndpoint, accessToken: String): HttpRequest =
        rpc(endpoint, accessToken, "wake_my_box")

    /** Builds the `heartbeat_my_box` call. */
    fun heartbeat(endpoint: AccountEndpoint, accessToken: String): HttpRequest =
        rpc(endpoint, accessToken, "heartbeat_my_box")

    private fun rpc(endpoint: AccountEndpoint, accessToken: String, name: String): HttpRequest = HttpRequest(
        method = "POST",
        url = "${endpoint.url.trimEnd('/')}/rest/v1/rpc/$name",
        headers = mapOf(
            "apikey" to endpoint.anonKey,
            "Authorization" to "Bearer $accessToken",
            "Content-Type" to "application/json",
        ),
        body = "{}",
    )

    /**
     * Read whatever came back.
     *
     * Returns the rows, or null when the body is not what this parses, which
     * the caller treats the same as the service being down. Missing or
     * non-string fields read as empty.
     */
    fun decode(body: String): List<Pair<String, String>>? {
        val array = try {
            JSONArray(body)
        } catch (_: Exception) {
            return null
        }
        return buildList {
            for (i in 0 until array.length()) {
                val row = array.opt(i) as? JSONObject ?: return null
                add(
                    (row.opt("box_id") as? String).orEmpty() to
                        (row.opt("relay_url") as? String).orEmpty(),
                )
            }
        }
    }

    /**
     * What a non-2xx means, as far as a person needs to know.
     *
     * 401 means the session was rejected; everything else reads as the
     * service being down.
     */
    fun fault(status: Int): BoxDirectoryFault = when (status) {
        401 -> BoxDirectoryFault.SessionEnded
        else -> BoxDirectoryFault.ServiceDown
    }
}
