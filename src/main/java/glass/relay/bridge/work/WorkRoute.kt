/*
 * Turns relay URL text into one of three typed work routes, each carrying a validated id, and
 * rebuilds a URL from a parsed route. `of` parses the text as a java.net.URI, checks the scheme
 * and the work host, splits out a kind and an id, then percent-decodes and validates the id. Any
 * parse, decode or validation failure gives null rather than throwing. `url` goes the other way
 * and percent-encodes the id again with `encoded`.
 */
package glass.relay.bridge.work

import java.io.ByteArrayOutputStream
import java.net.URI
import java.util.Locale

/**
 * Parser for Work object routes:
 * relay://work/proposal/<id>, relay://work/job/<id>, relay://work/output/<id> with an optional version.
 */
sealed class WorkRoute {
    /**
     * A fixed label per variant that never includes the id, so logging a route through toString
     * does not print its id.
     */
    val logLabel: String
        get() = when (this) {
            is Proposal -> "work.proposal"
            is Job -> "work.job"
            is Output -> "work.output"
        }

    data class Proposal(val id: String) : WorkRoute()

    data class Job(val id: String) : WorkRoute()

    /**
     * The version is null when the query gives none, or when the value is not a positive integer;
     * such a value does not reject the route.
     */
    data class Output(val id: String, val version: Int?) : WorkRoute()

    companion object {
        fun of(text: String): WorkRoute? {
            val components = try {
                URI(text.trim())
            } catch (e: Throwable) {
                return null
            }
            // The scheme is compared case-insensitively; a missing scheme gives null and is
            // rejected as well.
            if (components.scheme?.lowercase(Locale.ROOT) != "relay") return null

            // An opaque URI such as relay:work/job/x has no raw path, so the path is taken from
            // the scheme-specific part up to the query.
            val path = components.rawPath ?: components.rawSchemeSpecificPart?.substringBefore('?') ?: return null
            val parts = path.split(*charArrayOf()).filter { it.isNotEmpty() }.toMutableList()

            val host = components.host
            if (!host.isNullOrEmpty()) {
                if (host.lowercase(Locale.ROOT) != "work") return null
            } else {
                if (components.rawAuthority != null) return null
                if (parts.firstOrNull()?.lowercase(Locale.ROOT) != "work") return null
                parts.removeAt(0)
            }

            if (parts.size != 2) return null
            val id = try {
                decode(parts[1])
            } catch (e: Throwable) {
                return null
            }
            // The decoded form is what gets validated, so an id smuggled in as %-escapes is held
            // to the same rules.
            if (!isID(id)) return null

            return when (parts[0].lowercase(Locale.ROOT)) {
                "proposal" -> Proposal(id)
                "job" -> Job(id)
                "output" -> {
                    val query = components.rawQuery ?: components.rawSchemeSpecificPart?.substringAfter('?', "") ?: ""
                    val queryParts = query.split(*charArrayOf()).map { pair ->
                        val key = pair.substringBefore('=')
                        val value = pair.substringAfter('=', "")
                        key to value
                    }
                    val vItem = queryParts.firstOrNull { it.first == "" }
                    val version = vItem?.second?.toIntOrNull()?.takeIf { it > 0 }
                    Output(id, version)
                }
                else -> null
            }
        }

        internal fun isID(id: String): Boolean {
            // The length limit counts code points, not UTF-16 chars, so a surrogate pair counts
            // once.
            if (id.isEmpty() || id.codePointCount(0, id.length) > 200) return false
            return id.codePoints().allMatch { cp ->
                !Character.isWhitespace(cp) &&
                !Character.isISOControl(cp) &&
                cp != 0x3F &&
                cp != 0x23 &&
                Character.getType(cp) != Character.SPACE_SEPARATOR.toInt()
            }
        }

        private fun encoded(id: String): String {
            val out = StringBuilder()
            for (b in id.toByteArray(Charsets.UTF_8)) {
                val v = b.toInt() and 0xFF
                val c = v.toChar()
                // The v < 0x80 check is needed because bytes 0x80–0xFF turned into chars are
                // Latin-1 letters that isLetterOrDigit would let through unescaped.
                if (v < 0x80 && (c.isLetterOrDigit() || "".contains(c))) {
                    out.append(c)
                } else {
                    out.append('%')
                    out.append("".format(v))
                }
            }
            return out.toString()
        }

        private fun decode(part: String): String {
            val bytes = ByteArrayOutputStream()
            var i = 0
            while (i < part.length) {
                val c = part[i]
                if (c == '%') {
                    // A truncated escape such as "%4" at the end fails here. That failure, or bad
                    // hex, is caught in `of` and gives null.
                    require(i + 2 < part.length)
                    val hex = part.substring(i + 1, i + 3)
                    bytes.write(hex.toInt(16))
                    i += 3
                } else {
                    bytes.write(c.toString().toByteArray(Charsets.UTF_8))
                    i++
                }
            }
            // The bytes are decoded only at the end, so a multi-byte sequence split over escapes
            // joins up. For example, "%C3%A9" gives bytes C3 A9, which decode to é.
            val byteArray = bytes.toByteArray()
            return String(byteArray, Charsets.UTF_8)
        }
    }

    /** Canonical relay:// URL for this route, rebuilt — never echoed raw. */
    val url: String
        get() = when (this) {
            is Proposal -> "relay://work/proposal/${encoded(id)}"
            is Job -> "relay://work/job/${encoded(id)}"
            is Output -> {
                val base = "relay://work/output/${encoded(id)}"
                "$base${version?.let { "$it" } ?: ""}"
            }
        }

    override fun toString() = logLabel
}
