package glass.relay.bridge.account

import java.net.URI
import java.time.Instant
import java.time.OffsetDateTime

import org.json.JSONObject

/**
 * What to ask of the billing endpoint, and how to read the answer.
 *
 * Everything here is a pure function of strings; nothing touches the network.
 */
object SubscriptionRequest {

    /** The billing endpoint. */
    private const val URL: String = "https://service.example/api/billing"

    fun status(accessToken: String): HttpRequest = billing("status", accessToken)

    fun portal(accessToken: String): HttpRequest = billing("portal", accessToken)

    private fun billing(op: String, accessToken: String): HttpRequest = HttpRequest(
        method = "POST",
        url = URL,
        headers = mapOf(
            "Authorization" to "Bearer $accessToken",
            "Content-Type" to "application/json",
            "Accept" to "application/json",
        ),
        body = """{"op":"$op"}""",
    )

    /** A non-2xx answer, in terms the screen can word. */
    fun fault(status: Int): SubscriptionFault = when (status) {
        // Only 409 and 401 get their own fault. Every other status, 403 or 5xx alike, reads as
        // ServiceDown.
        409 -> SubscriptionFault.NoSubscription
        401 -> SubscriptionFault.SessionEnded
        else -> SubscriptionFault.ServiceDown
    }

    /**
     * The plan, or null if the body is not the shape we know.
     *
     * A reply missing `subscribed` decodes to null rather than to "not
     * subscribed".
     */
    fun decode(body: String): SubscriptionPlan? {
        val json = try {
            JSONObject(body)
        } catch (e: Exception) {
            return null
        }
        // A missing key, a JSON null or a non-boolean such as the string "true" all fail here, so
        // such a reply yields null rather than an unsubscribed plan.
        val subscribed = json.opt("subscribed") as? Boolean ?: return null
        return try {
            SubscriptionPlan(
                subscribed = subscribed,
                through = instant(json, "renews"),
                sku = string(json, "sku").orEmpty(),
                state = string(json, "state"),
                trialEnds = instant(json, "trial_ends"),
                ends = instant(json, "ends"),
                portal = json.opt("manageable").let { if (it == null || it == JSONObject.NULL) null else it as? Boolean ?: throw IllegalArgumentException("manageable") },
            )
        } catch (e: Exception) {
            // A field of the wrong type or an unparseable date makes the
            // whole reply unreadable.
            null
        }
    }

    /**
     * The portal address from a reply, or null unless it is an https URL
     * with a host.
     */
    fun portalUrl(body: String): String? {
        val url = try {
            JSONObject(body).opt("url") as? String
        } catch (e: Exception) {
            null
        } ?: return null

        val parsed = try {
            URI(url)
        } catch (e: Exception) {
            return null
        }
        // The lowercase comparison lets "HTTPS" through, but the original string is returned
        // unnormalised.
        if (parsed.scheme?.lowercase() != "https") return null
        if (parsed.host.isNullOrEmpty()) return null
        return url
    }

    internal fun string(json: JSONObject, key: String): String? {
        val value = json.opt(key) ?: return null
        if (value == JSONObject.NULL) return null
        // Only a missing key or an explicit JSON null counts as absent. A number or object throws,
        // and decode's catch then rejects the whole reply.
        return value as? String ?: throw IllegalArgumentException(key)
    }

    /**
     * A timestamp without an offset fails to parse, which also rejects the whole reply.
     */
    internal fun instant(json: JSONObject, key: String): Instant? =
        string(json, key)?.let { OffsetDateTime.parse(it).toInstant() }
}
