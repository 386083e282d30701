package glass.relay.bridge.openlink

import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder

/**
 * Rewrites Apple Maps and Google Maps app links into plain
 * `https://www.google.com/maps/...` links on Android.
 *
 * Anything else, including Google's own web maps links, returns null.
 */
object MapLinks {

    /**
     * A translated link, and whether it came from a Google Maps app-only link.
     */
    data class Translated(val link: String, val appOnly: Boolean)

    /**
     * The maps rewrite for [link], or null when it is not a link this rewrites.
     * Query parameter names are matched case-insensitively; values keep their case.
     */
    fun onAndroid(link: String): Translated? {
        val trimmed = link.trim()
        val scheme = OpenLinkRules.scheme(trimmed) ?: return null
        val rest = trimmed.substring(scheme.length + 1)
        when (scheme) {
            // Apple Maps web links: only those on maps.apple.com are rewritten.
            "http", "https" -> {
                // The host is compared lowercased, and a link that fails URI parsing yields null
                // and is not rewritten.
                if (runCatching { URI(trimmed).host }.getOrNull()?.lowercase() != "maps.apple.com") return null
                return apple(query(trimmed))
            }
            "maps" -> return apple(query(rest))
            // Google Maps app links: directions and search go to the web address.
            // `comgooglemapsurl` is already `https://` in everything but the name.
            "comgooglemaps" -> {
                val q = query(rest)
                val to = q["daddr"]
                val from = q["saddr"]
                val mode = q["directionsmode"]?.lowercase()?.takeIf { it in MODES }
                // Directions win whenever `daddr` is present. Otherwise `q` is searched, then
                // `center`, and with neither a plain map view is returned.
                val rewritten = route(to, from, mode) ?: place(q["q"], q["center"])
                return Translated(rewritten, appOnly = true)
            }
            "comgooglemapsurl" -> {
                val to = rest.removePrefix("//")
                if (to.isEmpty()) return null
                return Translated("https://$to", appOnly = true)
            }
            else -> return null
        }
    }

    /** The Google Maps link for an Apple Maps query. */
    private fun apple(q: Map<String, String>): Translated {
        // An unknown `dirflg` letter maps to null, so the route carries no travel mode.
        val route = route(q["daddr"], q["saddr"], q["dirflg"]?.lowercase()?.let { APPLE_MODES[it] })
        val rewritten = route ?: place(q["q"] ?: q["address"], q["ll"] ?: q["sll"])
        return Translated(rewritten, appOnly = false)
    }

    /** The travel modes passed through from `directionsmode`. */
    private val MODES = setOf("driving", "walking", "bicycling", "transit")

    private val APPLE_MODES = mapOf(
        "d" to "driving", "w" to "walking", "r" to "transit", "c" to "bicycling",
    )

    /** The directions link for a destination, or null when there is none to give. */
    private fun route(to: String?, from: String?, mode: String?): String? {
        if (to.isNullOrBlank()) return null
        return buildString {
            append(DIRECTIONS).append("&destination=").append(enc(to))
            if (!from.isNullOrBlank()) append("&origin=").append(enc(from))
            if (mode != null) append("&travelmode=").append(mode)
        }
    }

    /** The search — or, failing one, the map view — for a place or map point. */
    private fun place(query: String?, center: String?): String = when {
        !query.isNullOrBlank() -> "$SEARCH&query=${enc(query)}"
        !center.isNullOrBlank() -> "$SEARCH&query=${enc(center)}"
        else -> MAP
    }

    private const val DIRECTIONS = "https://www.google.com/maps/dir/?api=1"
    private const val SEARCH = "https://www.google.com/maps/search/?api=1"

    /** A plain map view, when there is nothing to search for. */
    private const val MAP = "https://www.google.com/maps/@?api=1&map_action=map"

    /** The first value of each parameter, keyed by its lowercased name. */
    private fun query(rest: String): Map<String, String> {
        // The fragment is cut off, and a link with no `?` gives an empty map.
        val query = rest.substringAfter('?', "").substringBefore('#')
        if (query.isEmpty()) return emptyMap()
        val out = LinkedHashMap<String, String>()
        for (pair in query.split('&')) {
            if (pair.isEmpty()) continue
            val key = dec(pair.substringBefore('=')).lowercase()
            // A parameter with no `=` is kept with an empty value.
            val value = dec(pair.substringAfter('=', ""))
            // On duplicate names the first wins, so `q=a&Q=b` keeps `q` as `a`.
            if (key.isNotEmpty() && key !in out) out[key] = value
        }
        return out
    }

    /**
     * Form decoding turns `+` into a space, and a malformed percent escape keeps the raw text.
     */
    private fun dec(s: String): String =
        runCatching { URLDecoder.decode(s, "UTF-8") }.getOrDefault(s)

    /**
     * Trims, then form-encodes, so `Main St` becomes `Main+St`.
     */
    private fun enc(s: String): String = URLEncoder.encode(s.trim(), "UTF-8")
}
