/*
 * WidgetPage prepares HTML widget pages for a web view and decides what each page may load or
 * send. Each widget revision gets its own https origin under HOST from url and origin; originOf,
 * allows, navigation and fromPage compare URLs and message sources against that origin. html
 * decodes the page, turns data and saved state into JSON with the json writer, and inserts the
 * window.relay script after the first head, html or body tag. fenced calls html and then puts SHIM
 * directly before that script. drawnHeight limits the heights the script reports.
 */
package glass.relay.bridge.conversation

import java.net.URI
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

object WidgetPage {
    /**
     * Maps a bundled file to the MIME type it is served with; appFile is the only way to get one
     * from a request path.
     */
    enum class AppFile(val type: String) { InstrumentSans("font/ttf") }
    enum class Navigation { Load, OpenOutside, Refuse }

    const val HOST = "widget.relay.invalid"
    const val ENTRY = "index.html"
    const val BRIDGE = "relayWidgetBridge"
    /**
     * SHIM puts this in a meta Content-Security-Policy tag, so 'self' means the widget's own
     * per-revision origin.
     */
    const val POLICY = "default-src 'self' 'unsafe-inline' 'unsafe-eval' data: blob:; form-action 'self'"

    // Disables WebRTC and exposes the native bridge only as webkit.messageHandlers.relay.
    val SHIM =
        "<meta http-equiv=\"Content-Security-Policy\" content=\"" + POLICY + "\">" +
        "<script>" +
        "(function(){" +
        "for (const k of [\"RTCPeerConnection\",\"webkitRTCPeerConnection\",\"RTCDataChannel\"]) {" +
        "try { Object.defineProperty(window, k, {value: undefined, writable: false, " +
        "configurable: false}); } catch (e) {}}" +
        "var b=window." + BRIDGE + ";try{delete window." + BRIDGE + ";}catch(e){}" +
        "if(!b)return;" +
        "var r=Object.freeze({postMessage:function(m){" +
        "try{b.postMessage(JSON.stringify(m));}catch(e){}}});" +
        "try{Object.defineProperty(window,\"webkit\",{value:Object.freeze({messageHandlers:" +
        "Object.freeze({relay:r})}),writable:false,configurable:false});}catch(e){}" +
        "})();" +
        "</script>"

    /**
     * html writes OPEN + data JSON + MIDDLE + state JSON + CLOSE, so the script starts with var
     * d=<data>,s=<state>; fenced finds the script by searching for OPEN.
     */
    const val OPEN = "<script>(function(){var d="
    const val MIDDLE = ",s="
    /**
     * send trims the text, rejects empty text and cuts it to 500 characters; save refuses values
     * whose JSON is longer than 4096 characters. out tries webkit.messageHandlers.relay first and
     * otherwise posts to the parent frame; heights are posted only inside a parent frame, and only
     * when the rounded-up height changes.
     */
    const val CLOSE =
        ";function out(m){try{var w=window.webkit&&window.webkit.messageHandlers&&" +
        "window.webkit.messageHandlers.relay;if(w){w.postMessage(m);return true;}}catch(e){}" +
        "var q=window.parent;if(q&&q!==window){q.postMessage(m,\"*\");return true;}return false;}" +
        "window.relay=Object.freeze({data:d,state:s," +
        "send:function(t){t=String(t==null?\"\":t).trim();return t!==\"\"&&" +
        "out({relay:\"send\",text:t.slice(0,500)});}," +
        "save:function(v){var j;try{j=JSON.stringify(v===undefined?null:v);}catch(e){return false;}" +
        "if(j===undefined||j.length>4096)return false;return out({relay:\"state\",state:JSON.parse(j)});}});" +
        "var p=window.parent;if(!p||p===window)return;var last=-1;" +
        "function post(){var h=Math.ceil(document.documentElement.getBoundingClientRect().height);" +
        "if(h!==last){last=h;p.postMessage({relay:\"height\",height:h},\"*\");}}" +
        "addEventListener(\"load\",post);if(window.ResizeObserver){" +
        "new ResizeObserver(post).observe(document.documentElement);}})();</script>"

    const val PLACEHOLDER_HEIGHT = 120.0
    const val MAX_INLINE_HEIGHT = 560.0
    /**
     * The list order decides the match, not the position in the text: for "<html><head>" the
     * script goes after <head>. The \b stops "<header" from matching.
     */
    private val TAGS = listOf("head", "html", "body").map { Regex("<$it\\b[^>]*>", RegexOption.IGNORE_CASE) }

    /**
     * For example, key("clock", 3) is "clock.v3".
     */
    fun key(name: String, rev: Long) = "$name.v$rev"

    /**
     * Accepts only main-frame messages whose scheme and host equal the held origin's, ignoring
     * case; ports are not compared. A null or unparsable URI returns false.
     */
    fun fromPage(sourceOrigin: String?, mainFrame: Boolean, origin: String): Boolean {
        if (!mainFrame || sourceOrigin == null) return false
        val source = runCatching { URI(sourceOrigin) }.getOrNull() ?: return false
        val held = runCatching { URI(origin) }.getOrNull() ?: return false
        val host = held.host?.takeIf { it.isNotEmpty() } ?: return false
        val scheme = held.scheme ?: return false
        return source.scheme.equals(scheme, ignoreCase = true) && source.host.equals(host, ignoreCase = true)
    }

    fun originOf(url: String): String? {
        val parsed = runCatching { URI(url) }.getOrNull() ?: return null
        val scheme = parsed.scheme?.lowercase(Locale.ROOT) ?: return null
        val host = parsed.host?.lowercase(Locale.ROOT)?.takeIf { it.isNotEmpty() } ?: return null
        val port = if (parsed.port >= 0) ":${parsed.port}" else ""
        return "$scheme://$host$port"
    }

    /**
     * blob, data and about URLs always pass; any other URL must give exactly this origin string.
     * If there is no colon, the whole URL is taken as the scheme.
     */
    fun allows(url: String, origin: String): Boolean {
        val scheme = url.substringBefore(':').lowercase(Locale.ROOT)
        if (scheme == "blob" || scheme == "data" || scheme == "about") return true
        return originOf(url) == origin
    }

    /**
     * Only a tap on an http, https, mailto or tel link opens outside; every other URL that fails
     * allows is refused.
     */
    fun navigation(url: String, origin: String, tapped: Boolean): Navigation {
        if (allows(url, origin)) return Navigation.Load
        val scheme = url.substringBefore(':').lowercase(Locale.ROOT)
        return if (tapped && scheme in listOf("https", "http", "mailto", "tel"))
            Navigation.OpenOutside
        else
            Navigation.Refuse
    }

    /**
     * Returns null when Card.isId(name) is false. Underscores become hyphens because java.net.URI
     * finds no host in a name with an underscore, and originOf would then return null.
     */
    fun url(name: String, rev: Long): String? {
        if (!Card.isId(name)) return null
        return "https://${key(name, rev).replace('_', '-')}.$HOST/$ENTRY"
    }

    /**
     * Removes "/index.html" from url, leaving the scheme and host that allows and fromPage compare
     * against.
     */
    fun origin(name: String, rev: Long) = url(name, rev)?.removeSuffix("/$ENTRY")

    /**
     * Leading slashes are trimmed, so "/_relay/InstrumentSans.ttf" and "_relay/InstrumentSans.ttf"
     * both match.
     */
    fun appFile(requestPath: String): AppFile? = when (requestPath.trimStart('/')) {
        "_relay/InstrumentSans.ttf" -> AppFile.InstrumentSans
        else -> null
    }

    /**
     * NaN, 0 or negative gives 120; 10.2 is rounded up to 11 and then raised to 24; 300.4 gives
     * 301; 900 is lowered to 560.
     */
    fun drawnHeight(measured: Double): Double =
        if (!measured.isFinite() || measured <= 0) {
            PLACEHOLDER_HEIGHT
        } else {
            min(max(ceil(measured), 24.0), MAX_INLINE_HEIGHT)
        }

    /**
     * Writes compact JSON with sorted object keys, so equal values always give the same text.
     */
    fun json(value: Any?): String = StringBuilder().also { write(it, value) }.toString()

    /**
     * Counts the UTF-8 bytes of the json output.
     */
    fun goJSONBytes(value: Any?) = json(value).toByteArray().size

    private fun write(out: StringBuilder, value: Any?) {
        when {
            value == null || value == JSONObject.NULL -> out.append("null")
            value is Boolean -> out.append(value)
            value is String -> quote(out, value)
            // Integer types are written directly, so a large Long is not rounded through a double.
            value is Int || value is Long || value is Short || value is Byte ->
                out.append(value.toString())
            value is Number -> {
                // Non-finite numbers are written as null; whole numbers without a fraction.
                val number = value.toDouble()
                if (!number.isFinite()) {
                    out.append("null")
                } else if (number == CardExpr.roundHalfAway(number) && kotlin.math.abs(number) < 1e15) {
                    out.append(number.toLong())
                } else {
                    // Double.toString writes large or small magnitudes with an exponent, so 1e20
                    // becomes "1.0e20".
                    out.append(number.toString().replace("E", "e"))
                }
            }
            value is JSONObject -> {
                out.append('{')
                // Keys are written in sorted order rather than insertion order.
                value.keys().asSequence().sorted().forEachIndexed { i, k ->
                    if (i > 0) out.append(',')
                    quote(out, k)
                    out.append(':')
                    write(out, value.opt(k))
                }
                out.append('}')
            }
            value is JSONArray -> {
                out.append('[')
                for (i in 0 until value.length()) {
                    if (i > 0) out.append(',')
                    write(out, value.opt(i))
                }
                out.append(']')
            }
            // Maps and collections are wrapped in org.json types and then written, so their keys
            // are sorted too.
            value is Map<*, *> -> write(out, JSONObject(value))
            value is Collection<*> -> write(out, JSONArray(value))
            else -> quote(out, value.toString())
        }
    }

    private fun quote(out: StringBuilder, s: String) {
        out.append('"')
        for (i in s.indices) {
            val c = s[i]
            when {
                c == '"' -> out.append("\\\"")
                c == '\\' -> out.append("\\\\")
                c == '\n' -> out.append("\\n")
                c == '\r' -> out.append("\\r")
                c == '\t' -> out.append("\\t")
                // HTML-significant characters are escaped so the output is safe inside a script tag.
                c == '<' -> out.append("\\u003c")
                c == '>' -> out.append("\\u003e")
                c == '&' -> out.append("\\u0026")
                c == '\u2028' || c == '\u2029' -> out.append("\\u%04x".format(c.code))
                c.code < 0x20 -> out.append("\\u%04x".format(c.code))
                // Unpaired surrogates are written as U+FFFD.
                Character.isHighSurrogate(c) &&
                    (i + 1 >= s.length || !Character.isLowSurrogate(s[i + 1])) -> out.append('\uFFFD')
                Character.isLowSurrogate(c) &&
                    (i == 0 || !Character.isHighSurrogate(s[i - 1])) -> out.append('\uFFFD')
                else -> out.append(c)
            }
        }
        out.append('"')
    }

    /** Injects the relay script after the first head, html or body tag, or at the start of the page. */
    fun html(page: ByteArray, data: JSONObject, state: String? = null): ByteArray {
        // Wrapping the state as {"v":…} accepts any JSON value: "42" gives 42, and text that fails
        // to parse gives null.
        val held = state?.let { runCatching { JSONObject("{\"v\":$it}").opt("v") }.getOrNull() }
        val source = OPEN + json(data) + MIDDLE + json(held) + CLOSE
        val text = try {
            Charsets
                .UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(page))
                .toString()
        } catch (e: CharacterCodingException) {
            // Bytes that are not valid UTF-8 are decoded as U+FFFD so the page is still injected.
            String(page, Charsets.UTF_8)
        }
        for (tag in TAGS) {
            val match = tag.find(text) ?: continue
            // The insertion point is just after the matched tag's '>'.
            val at = match.range.last + 1
            return (text.substring(0, at) + "\n" + source + text.substring(at)).toByteArray()
        }
        // With none of the tags present, the script goes at the very start of the page.
        return (source + "\n" + text).toByteArray()
    }

    /** The same page with the shim placed directly before the relay script. */
    fun fenced(page: ByteArray, data: JSONObject, state: String? = null): ByteArray {
        val composed = html(page, data, state)
        val text = String(composed, Charsets.UTF_8)
        val at = text.indexOf(OPEN)
        // html() always writes OPEN in; were it absent, no shim would be added.
        if (at < 0) return composed
        // Putting SHIM first means the policy applies and window.webkit.messageHandlers.relay
        // exists before the relay script's out function looks for it.
        return (text.substring(0, at) + SHIM + text.substring(at)).toByteArray()
    }
}
