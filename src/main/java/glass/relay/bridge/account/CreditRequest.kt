package glass.relay.bridge.account

import org.json.JSONArray
import org.json.JSONObject

/**
 * The account-summary fetch: the request, the status mapping and a decode
 * that is strict about shape — a missing required field is not defaulted,
 * because a balance has to be trustworthy or absent.
 */
object CreditRequest {

    /** The signed-in summary read. */
    fun summary(accessToken: String): HttpRequest = HttpRequest(
        method = "GET",
        url = "https://ledger.example/api/account-summary",
        headers = mapOf(
            "Authorization" to "Bearer $accessToken",
            "Accept" to "application/json",
        ),
        body = null,
    )

    /** 401 is a session that ended; anything else is the service. */
    fun fault(status: Int): CreditFault =
        if (status == 401) CreditFault.SessionEnded else CreditFault.ServiceDown

    /** The balance, or null when the body is not the expected snapshot. */
    fun decode(body: String): CreditBalance? = try {
        // A body that is not a JSON object throws here and ends as null below.
        val json = JSONObject(body)
        // Only spendable is required at the top; granted and purchased fall back to 0.
        CreditBalance(
            spendable = json.int("spendable") ?: throw IllegalArgumentException("spendable"),
            granted = json.int("granted") ?: 0,
            purchased = json.int("purchased") ?: 0,
            period = SubscriptionRequest.string(json, "period").orEmpty(),
            zone = SubscriptionRequest.string(json, "zone").orEmpty(),
            entitlement = json.opt("entitlement").let { value ->
                when (value) {
                    // Absent and JSON null both mean no entitlement. Any other non-object throws
                    // and voids the whole snapshot.
                    null, JSONObject.NULL -> null
                    is JSONObject -> CreditBalance.Entitlement(
                        monthly = value.int("monthly")
                            ?: throw IllegalArgumentException("monthly"),
                        through = SubscriptionRequest.instant(value, "through"),
                    )
                    else -> throw IllegalArgumentException("entitlement")
                }
            },
            events = json.opt("events").let { value ->
                when (value) {
                    // A missing events list reads as an empty ledger, but a single malformed event
                    // discards the entire balance.
                    null, JSONObject.NULL -> emptyList()
                    is JSONArray -> (0 until value.length()).map { index ->
                        when (val item = value.get(index)) {
                            is JSONObject -> event(item)
                            else -> throw IllegalArgumentException("event")
                        }
                    }
                    else -> throw IllegalArgumentException("events")
                }
            },
        )
    } catch (e: Exception) {
        // Every throw from the helpers lands here, and the caller turns the null into ServiceDown.
        null
    }

    /**
     * delta and at are required. Text fields read as empty when absent.
     */
    private fun event(json: JSONObject) = CreditEvent(
        kind = SubscriptionRequest.string(json, "kind").orEmpty(),
        delta = json.int("delta") ?: throw IllegalArgumentException("delta"),
        reason = SubscriptionRequest.string(json, "reason").orEmpty(),
        ref = SubscriptionRequest.string(json, "ref").orEmpty(),
        period = SubscriptionRequest.string(json, "period").orEmpty(),
        at = SubscriptionRequest.instant(json, "at") ?: throw IllegalArgumentException("at"),
    )

    /** Absent and null read the same; a fractional number is not a balance. */
    private fun JSONObject.int(key: String): Int? {
        // org.json hands back whole numbers as Int or Long, so a fraction such as 4.5 reaches the
        // else branch and throws.
        val value = opt(key)
        if (value == null || value == JSONObject.NULL) return null
        return when (value) {
            is Int -> value
            // `optInt` answers 0 for absent, 0 for garbage, and 0 for overflow
            // — none of which may read as a genuine zero balance.
            is Long -> if (value < Int.MIN_VALUE.toLong() || value > Int.MAX_VALUE.toLong())
                // A Long outside Int range, e.g. 3000000000, throws rather than wrapping to a
                // wrong balance.
                throw IllegalArgumentException(key) else value.toInt()
            else -> throw IllegalArgumentException(key)
        }
    }
}
