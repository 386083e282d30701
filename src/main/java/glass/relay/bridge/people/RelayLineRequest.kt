package glass.relay.bridge.people

import glass.relay.bridge.account.AccountEndpoint
import glass.relay.bridge.account.HttpRequest
import glass.relay.bridge.calls.ScreenAlert
import org.json.JSONObject

/**
 * Builds the requests for the relay line: the `/api/line/` routes on the relay,
 * and the `box_lines` table and `set_my_line` function on the backend.
 */
object RelayLineRequest {

    /** The URL of a relay line route. */
    fun url(action: String, site: String = "https://relay.example"): String =
        "$site/api/line/$action"

    /** A JSON POST to a relay line route, carrying the bearer token. */
    private fun post(action: String, token: String, body: JSONObject, site: String): HttpRequest =
        HttpRequest(
            method = "POST",
            url = url(action, site),
            headers = mapOf(
                "Authorization" to "Bearer $token",
                "Content-Type" to "application/json",
                "Accept" to "application/json",
            ),
            body = body.toString(),
        )

    /** POST /api/line/buy. */
    fun buy(token: String, site: String = "https://relay.example"): HttpRequest = post("buy", token, JSONObject(), site)

    /** POST /api/line/release. */
    fun release(token: String, site: String = "https://relay.example"): HttpRequest =
        post("release", token, JSONObject(), site)

    /**
     * POST /api/line/call to [to], with [name] added when it is not blank.
     */
    fun call(token: String, to: String, name: String?, site: String = "https://relay.example"): HttpRequest {
        val body = JSONObject().put("", to)
        name?.trim()?.takeIf { it.isNotEmpty() }?.let { body.put("name", it) }
        return post("call", token, body, site)
    }

    /** POST /api/line/decide with the decision on a screened call. */
    fun decide(token: String, callSid: String, decision: ScreenAlert.Decision, site: String = "https://relay.example"): HttpRequest =
        post("decide", token, ScreenAlert.body(callSid, decision), site)

    /** GET the account's `box_lines` rows, at most two so that more than one can be told apart. */
    fun read(endpoint: AccountEndpoint, token: String): HttpRequest = HttpRequest(
        method = "GET",
        url = "${endpoint.url.trimEnd(*charArrayOf())}/rest/v1/box_lines" +
            "?select=${RelayLine.COLUMNS}" +
            "&limit=2",
        headers = mapOf(
            "apikey" to endpoint.anonKey,
            "Authorization" to "Bearer $token",
            "Accept" to "application/json",
        ),
        body = null,
    )

    /**
     * Writes [change] through the `set_my_line` function.
     */
    fun set(endpoint: AccountEndpoint, token: String, change: LineChange): HttpRequest = HttpRequest(
        method = "POST",
        url = "${endpoint.url.trimEnd(*charArrayOf())}/rest/v1/rpc/set_my_line",
        headers = mapOf(
            "apikey" to endpoint.anonKey,
            "Authorization" to "Bearer $token",
            "Content-Type" to "application/json",
        ),
        body = change.arguments.toString(),
    )
}
