package glass.relay.bridge.people

import glass.relay.bridge.account.AccountEndpoint
import glass.relay.bridge.account.HttpRequest
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The server calls behind the mobile-number section, as plain request descriptions.
 *
 *   `POST {base}/rest/v1/rpc/set_my_number` with `apikey`, `Authorization: Bearer <jwt>`, and the body
 *   `{"p_phone": <e164>}`; the answer is read by [MobileNumberOutcome.Companion.reading].
 *
 *   `GET  {base}/rest/v1/boxes?select=owner_phone&limit=2` with the same two headers returns the
 *   `owner_phone` of each row this account may read; it is null when no number is saved.
 */
object MobileNumberRequest {

    /** Save [e164] as this account's number. */
    @Throws(JSONException::class)
    fun setNumber(endpoint: AccountEndpoint, accessToken: String, e164: String): HttpRequest =
        HttpRequest(
            method = "POST",
            url = "${endpoint.url.trimEnd(*charArrayOf())}/rest/v1/rpc/set_my_number",
            headers = mapOf(
                "apikey" to endpoint.anonKey,
                "Authorization" to "Bearer $accessToken",
                "Content-Type" to "application/json",
            ),
            body = JSONObject().put("p_phone", e164).toString(),
        )

    /** Read `owner_phone` for the boxes this account may see, at most two rows. */
    fun myNumber(endpoint: AccountEndpoint, accessToken: String): HttpRequest =
        HttpRequest(
            method = "GET",
            url = "${endpoint.url.trimEnd(*charArrayOf())}/rest/v1/boxes?select=owner_phone&limit=2",
            headers = mapOf(
                "apikey" to endpoint.anonKey,
                "Authorization" to "Bearer $accessToken",
                "Accept" to "application/json",
            ),
            body = null,
        )

    /**
     * Pull the `owner_phone` values out of the array the read returns, one per row.
     *
     * The element is `String?`, and `null` here means something different from an unparseable body:
     * null is a row that exists and carries no number. A body that is not the expected array, or a
     * row or value of the wrong type, returns `null` for the whole decode instead.
     */
    fun decodeNumber(body: String): List<String?>? =
        try {
            val rows = JSONArray(body)
            buildList {
                for (i in 0 until rows.length()) {
                    val row = rows.get(i) as? JSONObject ?: return null
                    add(
                        row.opt("owner_phone").let {
                            when {
                                it == null || it == JSONObject.NULL -> null
                                it is String -> it
                                else -> return null
                            }
                        },
                    )
                }
            }
        } catch (e: Exception) {
            null
        }
}
