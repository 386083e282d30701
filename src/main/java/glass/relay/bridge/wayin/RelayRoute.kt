package glass.relay.bridge.wayin

import glass.relay.bridge.account.OpenLink
import glass.relay.bridge.box.PairingLink
import glass.relay.bridge.live.NotifyFrame
import glass.relay.bridge.work.WorkRoute
import java.net.URI
import java.net.URLDecoder
import java.util.Locale

/** What a `relay:` text names. */
sealed class RelayRoute(
    /** Names the route kind; also the route's [toString]. */
    val logLabel: String,
) {
    /** A text that is not a `relay:` link. */
    object NotOurs : RelayRoute(logLabel = "not-ours")

    /** A `relay:` link that is malformed or names no known route. */
    object Unknown : RelayRoute(logLabel = "unknown")

    /** A `relay:` link whose authority carries userinfo (`…@`) on a route that does not accept it. */
    object IncompleteLink : RelayRoute(logLabel = "incomplete-link")

    /** `relay://open/…` — the token [OpenLink] reads from the link. */
    class Open(val token: String) : RelayRoute(logLabel = "open") {
        override fun equals(other: Any?): Boolean = other is Open && other.token == token

        override fun hashCode(): Int = token.hashCode()
    }

    /** `relay://card/<card-id>` — exactly one segment holding a valid card id. */
    class Card(val id: String) : RelayRoute(logLabel = "card") {
        override fun equals(other: Any?): Boolean = other is Card && other.id == id

        override fun hashCode(): Int = id.hashCode()
    }

    /** `relay://work/…` as parsed by [WorkRoute]. */
    class Work(val route: WorkRoute) : RelayRoute(logLabel = route.logLabel) {
        override fun equals(other: Any?): Boolean = other is Work && other.route == route

        override fun hashCode(): Int = route.hashCode()
    }

    /**
     * `relay://redeem?serial=…` — `null` when the serial is absent or empty; otherwise capped
     * at 64 characters.
     */
    class Redeem(val serial: String?) : RelayRoute(logLabel = "redeem") {
        override fun equals(other: Any?): Boolean = other is Redeem && other.serial == serial

        override fun hashCode(): Int = serial?.hashCode() ?: 0
    }

    /** A text [PairingLink] accepts as a pairing link. */
    class Pairing(val text: String) : RelayRoute(logLabel = "pairing") {
        override fun equals(other: Any?): Boolean = other is Pairing && other.text == text

        override fun hashCode(): Int = text.hashCode()
    }

    override fun toString(): String = logLabel

    companion object {
        private const val SCHEME = "relay:"

        /** Classify `text` into a route. */
        fun of(text: String): RelayRoute {
            val t = text.trim()
            val uri = runCatching { URI(t) }.getOrNull()
            if (uri == null) {
                // Unparseable — but still ours when it starts with the scheme.
                return if (t.lowercase(Locale.ROOT).startsWith(SCHEME)) {
                    if (authority(t)?.contains('@') == true) IncompleteLink else Unknown
                } else NotOurs
            }
            if (uri.scheme?.lowercase(Locale.ROOT) != "relay") return NotOurs
            if (PairingLink.parse(t) != null) return Pairing(t)
            val authority = authority(t)
            // The authority's host: after any userinfo, before any port.
            val host = authority?.substringAfterLast('@')?.substringBefore(':')?.takeIf { it.isNotEmpty() }
            val userinfo = authority?.contains('@') == true
            // The text after `relay:` and, when present, after `//<authority>`.
            val afterAuthority = authority?.let { t.substring(6 + it.length + 2) } ?: t.substring(6)
            val pathPart = afterAuthority.substringBefore('#')
            val queryPart = pathPart.substringAfter('?', "")
            val path = pathPart.substringBefore('?')
            val segments = path.split('/').filter { it.isNotEmpty() }
            // The route is named by the host, or by the first path segment when there is no host.
            val firstSegment = host ?: segments.firstOrNull().orEmpty()
            return when (firstSegment.lowercase(Locale.ROOT)) {
                "open" -> if (userinfo) IncompleteLink else OpenLink.token(t)?.let(::Open) ?: Unknown
                "work" -> if (userinfo) IncompleteLink else
                    WorkRoute.of(t)?.let(::Work) ?: Unknown
                // Exactly one segment after the route name, holding a valid card id.
                "card" -> if (userinfo) IncompleteLink else {
                    val cardId = if (host != null) segments.firstOrNull() else segments.getOrNull(1)
                    if (cardId == null || segments.size != (if (host != null) 1 else 2)
                        || !NotifyFrame.isCardId(cardId)
                    ) Unknown else Card(cardId)
                }
                "redeem" -> {
                    // The first `serial` parameter, decoded; empty counts as absent.
                    val serial = queryPart.split('&')
                        .map { pair -> pair.substringBefore('=') to pair.substringAfter('=', "") }
                        .firstOrNull { it.first.lowercase(Locale.ROOT) == "serial" }
                        ?.second
                        ?.let { decode(it) }
                        ?.takeIf { it.isNotEmpty() }
                    Redeem(serial?.take(64))
                }
                else -> if (userinfo) IncompleteLink else Unknown  // userinfo but no known route
            }
        }

        /**
         * The text between `relay://` and the first `/`, `?` or `#`; null when the text does not
         * start with `relay://`.
         */
        private fun authority(text: String): String? {
            if (!text.lowercase(Locale.ROOT).startsWith("relay://")) return null
            val rest = text.substring(8)
            val cut = rest.indexOfFirst { it == '/' || it == '?' || it == '#' }
            return rest.substring(0, if (cut < 0) rest.length else cut)
        }

        /** URL-decodes `part`; returns it unchanged when decoding fails. */
        private fun decode(part: String): String = runCatching {
            URLDecoder.decode(part, "UTF-8")
        }.getOrDefault(part)
    }
}
