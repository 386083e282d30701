package glass.relay.bridge.people

import java.net.URI

/**
 * The Instagram connect link; [expiresAt] is informational.
 */
data class IGConnectLink(val re: String, val url: String, val expiresAt: Long?) {
    companion object {
        /**
         * Only an `https://` URL with a host passes; anything else throws
         * [Unreadable], so a malformed `url` is never returned.
         */
        fun decode(payload: Any?): IGConnectLink? = PeopleJson.read {
            val d = PeopleJson.obj(payload)
            val raw = PeopleJson.str(d, "url")
            // A URISyntaxException or any other parse failure becomes Unreadable.
            val uri = try { URI(raw) } catch (e: Exception) { throw Unreadable() }
            // The host is null for forms like `https:foo`, so those are rejected too.
            if (uri.scheme?.lowercase() != "https" || uri.host.isNullOrEmpty()) throw Unreadable()
            IGConnectLink(PeopleJson.strOr(d, "re"), raw, PeopleJson.dateLoose(d, "expires_at"))
        }
    }
}
