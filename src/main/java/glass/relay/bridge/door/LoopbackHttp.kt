package glass.relay.bridge.door

import java.net.URLDecoder
import java.security.SecureRandom
import java.util.Base64
import java.util.LinkedHashMap
import org.json.JSONObject

/**
 * The HTTP/1.1 exchange a tab's door is served over: reading a request head, checking
 * the tab's secret, and writing status lines, chunks and refusals back.
 */
object LoopbackHttp {

    /** The largest request head, in bytes. */
    const val MAX_HEAD_BYTES = 8 * 1024

    /** The query parameter a tab's secret is carried in. */
    const val SECRET_PARAM = "door"

    /** End of a chunked body. */
    val LAST_CHUNK: ByteArray = "0\r\n\r\n".toByteArray(Charsets.US_ASCII)

    /** The tab's secret: 32 random bytes, URL-safe base64 without padding. */
    fun newSecret(random: SecureRandom = SecureRandom()): String {
        val bytes = ByteArray(32)
        random.nextBytes(bytes)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }

    /** A parsed request line and the headers under it. */
    data class Request(
        val method: String,
        /** The origin-form target: path and query, exactly as the client aimed it. */
        val target: String,
        /** Field names lowercased, values trimmed. When a name arrives twice the later wins. */
        val headers: Map<String, String>,
    )

    /**
     * Reads [head] — everything up to, not including, the blank line ending the
     * headers. Accepts LF alone as a line ending. Null when the request line cannot
     * be read or its target is not origin-form.
     */
    fun request(head: String): Request? {
        val lines = head.split("\r\n").let { if (it.size == 1) head.split("\n") else it }
        val requestLine = lines.firstOrNull() ?: return null
        val words = requestLine.split(*charArrayOf()).filter { it.isNotEmpty() }
        if (words.size < 2) return null
        val method = words[0].uppercase()
        val target = words[1]
        // Only origin-form targets are served; absolute and scheme-relative ones are refused.
        if (!target.startsWith("/") || target.startsWith("//")) return null
        val headers = LinkedHashMap<String, String>()
        for (line in lines.drop(1)) {
            val colon = line.indexOf(':')
            if (colon <= 0) continue
            val name = line.substring(0, colon).trim().lowercase()
            if (name.isEmpty()) continue
            headers[name] = line.substring(colon + 1).trim()
        }
        return Request(method, target, headers)
    }

    /** True when [request] carries [secret], as a bearer token or as the door query parameter. */
    fun carries(secret: String, request: Request): Boolean {
        if (secret.isEmpty()) return false
        request.headers["authorization"]?.let { value ->
            if (value.lowercase().startsWith("bearer ") &&
                matches(value.substring("bearer ".length).trim(), secret)
            ) return true
        }
        return queryValue(request.target, SECRET_PARAM)?.let { matches(it, secret) } ?: false
    }

    /** [target] without its secret parameter. */
    fun forwarded(target: String): String {
        val at = target.indexOf('?')
        if (at < 0) return target
        val path = target.substring(0, at)
        val query = target.substring(at + 1)
            .split(*charArrayOf())
            .filter { it.isNotEmpty() && it.substringBefore('=') != SECRET_PARAM }
        return if (query.isEmpty()) path else path + '?' + query.joinToString("&")
    }

    /** The entry target for [path], with [secret] appended as the door query parameter. */
    fun target(path: String, secret: String): String {
        val p = if (path.startsWith("/")) path else "/$path"
        val divider = if (p.contains('?')) '&' else '?'
        return "$p${divider}$SECRET_PARAM=$secret"
    }

    /**
     * The value of [name] among the query parameters of [target], percent-decoded; null when
     * it is absent or its escapes are malformed.
     */
    internal fun queryValue(target: String, name: String): String? {
        val at = target.indexOf('?')
        if (at < 0) return null
        for (pair in target.substring(at + 1).split(*charArrayOf())) {
            if (pair.substringBefore('=') == name) {
                return try {
                    URLDecoder.decode(pair.substringAfter('=', ""), "UTF-8")
                } catch (e: IllegalArgumentException) {
                    null
                }
            }
        }
        return null
    }

    /**
     * Equality in time that does not depend on where the two differ, so a comparison
     * does not reveal how many leading bytes were right.
     */
    internal fun matches(offered: String, secret: String): Boolean {
        val a = offered.toByteArray()
        val b = secret.toByteArray()
        if (a.size != b.size) return false
        var diff = 0
        for (i in a.indices) diff = diff or (a[i].toInt() xor b[i].toInt())
        return diff == 0
    }

    /**
     * A status line and headers, closed by `Connection: close`. Header lines whose name
     * or value holds CR or LF are dropped.
     */
    fun head(status: Int, headers: Map<String, String>, chunked: Boolean): ByteArray {
        val builder = StringBuilder("HTTP/1.1 $status ${reason(status)}\r\n")
        // Sorted by name, so the bytes sent do not depend on map order.
        for ((name, value) in headers.entries.sortedBy { it.key }) {
            if (splits(name) || splits(value)) continue
            builder.append(name).append(": ").append(value).append("\r\n")
        }
        if (chunked) builder.append("Transfer-Encoding: chunked\r\n")
        builder.append("Connection: close\r\n\r\n")
        return builder.toString().toByteArray(Charsets.UTF_8)
    }

    /** Whether [text] holds CR or LF and so would break a header line apart. */
    internal fun splits(text: String): Boolean = text.any { it == '\r' || it == '\n' }

    /** [body] behind its length, chunked. An empty chunk is the end of the body. */
    fun chunk(body: ByteArray): ByteArray {
        val size = body.size.toString(16).toByteArray(Charsets.US_ASCII) + "\r\n".toByteArray()
        return size + body + "\r\n".toByteArray(Charsets.US_ASCII)
    }

    /** A whole answer for an exchange refused before it reached the tunnel. */
    fun refusal(status: Int, sentence: String): ByteArray {
        val body = JSONObject()
            .put("error", "unreachable")
            .put("message", sentence)
            .toString().toByteArray(Charsets.UTF_8)
        val headers = mapOf(
            "Content-Type" to "application/json",
            "Content-Length" to body.size.toString(),
        )
        return head(status, headers, chunked = false) + body
    }

    /** The reason phrase for [status]. */
    fun reason(status: Int): String = when (status) {
        200 -> ""
        204 -> "No Content"
        206 -> "Partial Content"
        400 -> "Bad Request"
        401 -> "Unauthorized"
        403 -> "Forbidden"
        404 -> "Not Found"
        405 -> "Method Not Allowed"
        416 -> "Range Not Satisfiable"
        500 -> "Internal Server Error"
        502 -> "Bad Gateway"
        503 -> "Service Unavailable"
        504 -> "Gateway Timeout"
        else -> if (status < 400) "" else "Error"
    }
}
