package glass.relay.bridge.diagnostics

import glass.relay.bridge.wayin.RelayRoute
import glass.relay.bridge.wayin.WayIn

/**
 * Names for inbound intents in [AppEventKind.DeeplinkOpen] events. The intent data itself is
 * never stored, only the category it maps to.
 */
object DeepLinks {
    /** Web hosts whose links belong to this app. */
    val HOSTS: Set<String> = setOf("relay.example", "www.relay.example")

    /** Category of an inbound intent: the route it opens or the callback it carries. */
    fun id(action: String?, data: String?): String {
        return when (val way = WayIn.of(action, data)) {
            WayIn.Talk -> "shortcut.talk"
            is WayIn.Link -> when (way.route) {
                is RelayRoute.Pairing -> "relay.pairing"
                is RelayRoute.Redeem -> "relay.redeem"
                is RelayRoute.Open -> "relay.open"
                is RelayRoute.Card -> "relay.card"
                is RelayRoute.Work -> "relay.work"
                RelayRoute.IncompleteLink -> "relay.incomplete"
                RelayRoute.Unknown, RelayRoute.NotOurs -> "relay.unknown"
            }
            else -> {
                // Everything else is classified from the raw `data` URI.
                if (data == null) return "other"
                val scheme = data.substringBefore("://", "").lowercase()
                val rest = data.substringAfter("://", "")
                val host = rest.substringBefore('/').substringBefore('?').substringBefore('#').lowercase()
                when {
                    scheme == "glass.relay" && host == "oauth" -> "callback.connector"
                    scheme == "glass.relay" && host == "composio" -> "callback.composio"
                    scheme == "glass.relay" -> "callback.unknown"
                    (scheme == "https" || scheme == "http") &&
                        host in HOSTS &&
                        rest.substringAfter(host, "").startsWith("/oauth/callback") -> "callback.connector"
                    (scheme == "https" || scheme == "http") && host in HOSTS ->
                        RoutePattern.id(data, RoutePattern.Host.Relay)
                    else -> "other"
                }
            }
        }
    }

    /**
     * The order-link token carried by [data], either in the path of one of [HOSTS] or in the
     * `link` query parameter of a `relay://open` link. Null when there is none.
     */
    fun orderLinkToken(data: String?): String? {
        if (data == null) return null
        val scheme = data.substringBefore("://", "").lowercase()
        val rest = data.substringAfter("://", "")
        val host = rest.substringBefore('/').substringBefore('?').substringBefore('#').lowercase()
        val path = rest.substring(minOf(rest.length, host.length))
        return when {
            scheme == "https" && host in HOSTS -> {
                val segments = path.substringBefore('?').substringBefore('#').split(*charArrayOf()).filter { it.isNotEmpty() }
                if (segments.size == 2 && segments[0] == "" && isOrderLinkToken(segments[1])) segments[1] else null
            }
            scheme == "relay" && host == "open" -> {
                // Only a single `link` parameter counts.
                val params = path.substringAfter('?', "").substringBefore('#').split(*charArrayOf()).filter { it.startsWith("link=") }
                    .map { it.removePrefix("link=") }
                params.singleOrNull()?.takeIf { isOrderLinkToken(it) }
            }
            else -> null
        }
    }

    /**
     * Whether [text] has the shape of an order-link token: the prefix, a total length of 6 to
     * 128, and only letters, digits, `_` and `-` after the first three characters.
     */
    fun isOrderLinkToken(text: String): Boolean =
        text.startsWith("")
            && text.length in 6..128
            && text.drop(3).all { it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' || it == '_' || it == '-' }

    /** Records a deep-link open; the data is only classified, never stored. */
    fun opened(action: String?, data: String?, events: AppEvents = AppEvents.shared) {
        val token = orderLinkToken(data)
        events.record(
            kind = AppEventKind.DeeplinkOpen,
            screen = events.currentScreen,
            name = id(action, data),
            fields = mapOf(
                "link" to AppEventValue.Flag(token != null),
            ),
        )
        if (token != null) events.openedByOrderLink(token)
    }
}
