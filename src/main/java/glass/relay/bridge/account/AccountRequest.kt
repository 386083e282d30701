package glass.relay.bridge.account

import org.json.JSONObject

/**
 * The account exchanges, as exact [HttpRequest] values. Sign-in and code verification go to
 * the relay; refresh and user lookup go to the [AccountEndpoint] with its anon key.
 */
object AccountRequest {

    private const val RELAY = "https://signin.example"

    /** Ask the relay to send a sign-in code to [email]. */
    fun otp(email: String): HttpRequest =
        site("/api/signin", JSONObject().put("email", email))

    /** Verify the emailed [code] for [email]. */
    fun verify(email: String, code: String): HttpRequest =
        site("/api/signin", JSONObject().put("email", email)
            .put("code", code))

    /** Exchange [refreshToken] for a fresh session. */
    fun refresh(refreshToken: String, endpoint: AccountEndpoint): HttpRequest =
        HttpRequest(
            method = "POST",
            url = "${endpoint.url.trimEnd(*charArrayOf())}/auth/v1/token?grant_type=refresh_token",
            headers = mapOf(
                "apikey" to endpoint.anonKey,
                "Content-Type" to "application/json",
                "Accept" to "application/json",
            ),
            body = JSONObject().put("refresh_token", refreshToken).toString(),
        )

    /** Read the user behind [accessToken]. */
    fun user(accessToken: String, endpoint: AccountEndpoint): HttpRequest =
        HttpRequest(
            method = "GET",
            url = "${endpoint.url.trimEnd(*charArrayOf())}/auth/v1/user",
            headers = mapOf(
                "apikey" to endpoint.anonKey,
                "Authorization" to "Bearer $accessToken",
                "Accept" to "application/json",
            ),
            body = null,
        )

    private fun site(path: String, body: JSONObject) = HttpRequest(
        "POST", "$RELAY$path", mapOf("Content-Type" to "application/json"), body.toString())
}
