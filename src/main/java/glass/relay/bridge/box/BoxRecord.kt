package glass.relay.bridge.box

import glass.relay.bridge.link.BoxAddress
import glass.relay.bridge.link.endpoints
import java.net.URI

/**
 * Everything this app knows about a box it pairs with.
 *
 * @param relayHost Bare `host[:port]` of the relay this box sits behind.
 */
data class BoxRecord(val boxId: String, val relayHost: String) {

    /** The address this record dials. Always `wss://`. */
    val address: BoxAddress get() = BoxAddress(relayUrl = "wss://$relayHost", boxId = boxId)

    /** URL of the first endpoint of [address], or null when there is none. */
    val socketUrl: String? get() = endpoints(address).firstOrNull()?.url

    companion object {

        /**
         * The bare `host[:port]` inside a relay URL, or null for anything this app will not bind to.
         *
         * Input without a scheme must already be a bare host: no whitespace, no `/` and no `@`. Input
         * with a scheme is parsed as a URI and reduced to its host and, if given, its port.
         */
        fun host(fromRelayUrl: String?): String? {
            val raw = fromRelayUrl?.trim().orEmpty()
            if (raw.isEmpty()) return null

            // Without a scheme, the input is accepted only as a bare host, never parsed as a URI.
            if (!raw.contains("://")) {
                // Already the bare shape; it must still name something and nothing more.
                if (raw.any { it.isWhitespace() }) return null
                // A '/' would carry a path and an '@' would carry user info, and neither belongs
                // in a bare host.
                if ('/' in raw || '@' in raw) return null
                return raw
            }

            val uri = try {
                URI(raw)
            } catch (_: Exception) {
                return null
            }
            val host = uri.host?.takeIf { it.isNotEmpty() } ?: return null
            return if (uri.port >= 0) "$host:${uri.port}" else host
        }
    }
}
