package glass.relay.bridge.openlink

import java.io.ByteArrayOutputStream

/**
 * Minimal URI dissection: extracts the scheme, authority host, decoded path
 * segments, query items and fragment.
 */
class LinkAddress private constructor(
    /** Scheme (the part before `:`). */
    val scheme: String,
    /** Lowercased, percent-decoded authority host, or null when the URI has no
     *  authority or the host is empty. */
    val host: String?,
    /** True when an authority (`//...`) was present; `host` may still be null
     *  for `file:///x`. */
    val hasAuthority: Boolean,
    /** Raw (percent-encoded) path, before splitting/decoding. */
    val path: String,
    /** Raw query string (after `?`), or null when absent. */
    val query: String?,
    /** Raw fragment (after `#`), or null when absent. */
    val fragment: String?,
) {
    /** Percent-decoded path segments, empty segments dropped. */
    val pathSegments: List<String>
        get() = path.split('/').filter { it.isNotEmpty() }.map { decode(it) }

    /** Query items as `(name, value?)` pairs, percent-decoded. */
    val queryItems: List<Pair<String, String?>>
        get() {
            val q = query ?: return emptyList()
            if (q.isEmpty()) return emptyList()
            return q.split('&').map { pair ->
                val eq = pair.indexOf('=')
                if (eq < 0) decode(pair) to null
                else decode(pair.substring(0, eq)) to decode(pair.substring(eq + 1))
            }
        }

    /** (http|https) with a non-empty host. */
    val isWeb: Boolean get() = (scheme == "http" || scheme == "https") && !host.isNullOrEmpty()

    companion object {
        fun of(text: String): LinkAddress? {
            val scheme = OpenLinkRules.scheme(text) ?: return null
            var rest = text.substring(text.indexOf(':') + 1)
            var fragment: String? = null
            rest.indexOf('#').takeIf { it >= 0 }?.let { i ->
                fragment = rest.substring(i + 1)
                rest = rest.substring(0, i)
            }
            var query: String? = null
            rest.indexOf('?').takeIf { it >= 0 }?.let { i ->
                query = rest.substring(i + 1)
                rest = rest.substring(0, i)
            }
            if (rest.startsWith("//")) {
                val afterSlashes = rest.substring(2)
                val slash = afterSlashes.indexOf('/')
                val authority = if (slash < 0) afterSlashes else afterSlashes.substring(0, slash)
                val path = if (slash < 0) "" else afterSlashes.substring(slash)
                var hostPort = authority.substringAfterLast('@')
                val host = if (hostPort.startsWith("[")) {
                    hostPort.substringBefore(']').removePrefix("[")
                } else {
                    hostPort.substringBefore(':')
                }
                hostPort = decode(host).lowercase()
                return LinkAddress(scheme, hostPort.ifEmpty { null }, true, path, query, fragment)
            }
            // No authority: opaque or authority-less hierarchical part.
            return LinkAddress(scheme, null, false, rest, query, fragment)
        }

        /** Decodes `%XX` percent-escapes (UTF-8); malformed sequences pass
         *  through literally. */
        fun decode(s: String): String {
            if (!s.contains('%')) return s
            val out = ByteArrayOutputStream()
            var i = 0
            // Start of the text not yet copied to the output.
            var start = 0
            while (i < s.length) {
                val c = s[i]
                if (c == '%' && i + 2 < s.length && hex(s[i + 1]) >= 0 && hex(s[i + 2]) >= 0) {
                    out.write(s.substring(start, i).toByteArray(Charsets.UTF_8))
                    out.write(hex(s[i + 1]) * 16 + hex(s[i + 2]))
                    start = i + 3
                    i = start
                } else {
                    i++
                }
            }
            out.write(s.substring(start).toByteArray(Charsets.UTF_8))
            return out.toString("UTF-8")
        }

        private fun hex(c: Char): Int = when (c) {
            in '0'..'9' -> c - '0'
            in 'a'..'f' -> c - 'a' + 10
            in 'A'..'F' -> c - 'A' + 10
            else -> -1
        }
    }
}
