package glass.relay.bridge.accounts

import java.net.URI
import java.net.URLDecoder

import org.json.JSONObject

/**
 * The OAuth return rules for the phone: recognises an inbound authorization return (custom
 * scheme, Google's reversed-client-id scheme, or the verified app link) and turns it into the
 * bridge's connector.callback body. Pure parsing; delivering the URL is the Android layer's job.
 */
object OAuthReturn {
    const val SCHEME = "glass.relay"
    /** Google's custom scheme prefix; the client id follows it. */
    const val GOOGLE_PREFIX = "com.googleusercontent.apps."

    /** The verified Android app link. Same parser, different transport. */
    const val APP_LINK = "https://oauth-return.example/oauth/callback"
    const val APP_LINK_HOST = "oauth-return.example"
    const val APP_LINK_PATH = "/oauth/callback"

    const val PLATFORM = "android"

    /**
     * An inbound callback URL → the bridge connector.callback body, or null when the URL isn't
     * an oauth return with a code and a state:
     * - `glass.relay://oauth/callback?code=…&state=…`
     * - `com.googleusercontent.apps.<id>:/oauth/callback?code=…&state=…` (Google's custom scheme)
     * - `https://oauth-return.example/oauth/callback?code=…&state=…` (the app link, default port only)
     * `error=access_denied` (user cancel) → null, same as "not ours".
     */
    fun callback(url: String?): JSONObject? {
        // A missing URL or one that java.net.URI rejects as malformed both mean "not an oauth
        // return".
        val uri = try { URI(url ?: return null) } catch (e: Exception) { return null }
        val scheme = uri.scheme?.lowercase() ?: return null
        // The Google scheme needs at least one character after the prefix, the client id. The app
        // link must match host and exact raw path, and must carry no explicit port, so ":443" is
        // rejected.
        val mine =
            scheme == SCHEME ||
                (scheme.startsWith(GOOGLE_PREFIX) && scheme.length > GOOGLE_PREFIX.length) ||
                (scheme == "https" &&
                    uri.host?.lowercase() == APP_LINK_HOST &&
                    uri.rawPath == APP_LINK_PATH &&
                    uri.port == -1)
        if (!mine) return null
        // The raw query is split before decoding, so an encoded & or = inside a value cannot split
        // a pair.
        val query = query(uri.rawQuery)
        // A cancel return carries error instead of code, so it stops here. A pair with no '='
        // decodes to an empty value, which also stops here.
        val code = query["code"]?.takeIf { it.isNotEmpty() } ?: return null
        val state = query["state"]?.takeIf { it.isNotEmpty() } ?: return null
        return JSONObject()
            .put("command", ConnectorVerb.Callback.wire)
            .put("code", code)
            .put("state", state)
    }

    /** Is this one of OUR oauth returns (the scheme, or the app-link)? — the activity's intercept. */
    fun isOurs(url: String?): Boolean {
        val uri = try { URI(url ?: return false) } catch (e: Exception) { return false }
        val scheme = uri.scheme?.lowercase() ?: return false
        return when {
            // This host match is case-sensitive, unlike the scheme. A bare Google prefix with no
            // client id still counts as ours here.
            scheme == SCHEME && uri.host == "oauth" -> true
            scheme.startsWith(GOOGLE_PREFIX) -> true
            scheme == "https" && uri.host?.lowercase() == APP_LINK_HOST && uri.rawPath == APP_LINK_PATH -> true
            else -> false
        }
    }

    /** Is this the Composio connect return (`glass.relay://composio/callback`)? */
    fun isComposioReturn(url: String?): Boolean {
        val uri = try { URI(url ?: return false) } catch (e: Exception) { return false }
        return uri.scheme?.lowercase() == SCHEME &&
            uri.host?.lowercase() == "composio" &&
            uri.rawPath == "/callback"
    }

    /** Duplicate key names keep the FIRST. */
    private fun query(raw: String?): Map<String, String> {
        if (raw.isNullOrEmpty()) return emptyMap()
        val out = linkedMapOf<String, String>()
        for (pair in raw.split("&")) {
            val cut = pair.indexOf('=')
            val name = decode(if (cut < 0) pair else pair.substring(0, cut)) ?: continue
            // A bad escape in either name or value drops the whole pair.
            val value = decode(if (cut < 0) "" else pair.substring(cut + 1)) ?: continue
            if (!out.containsKey(name)) out[name] = value
        }
        return out
    }

    /** Percent-decoding treating `+` as a space (form urlencoding). Null on a bad escape (a
     * stray `%`), which drops just that pair. */
    private fun decode(s: String): String? =
        try { URLDecoder.decode(s, "UTF-8") } catch (e: Exception) { null }
}
