@file:JvmName("CardKt")

package glass.relay.bridge.conversation

import java.net.URI
import org.json.JSONArray
import org.json.JSONObject

/** Text at k; a refusal names the path p + k. */
internal fun text(o: JSONObject, k: String, p: String): String =
    o.opt(k) as? String ?: throw CardRefusal("$p$k", "`$p$k` is not text")

/** string[], with other types skipped. */
internal fun strings(o: JSONObject, k: String): List<String> = (o.opt(k) as? JSONArray)?.let { a ->
    (0 until a.length()).mapNotNull { a.opt(it) as? String }
} ?: emptyList()

/** An object[]: absent or null is empty, and each must be an object. */
internal fun objects(o: JSONObject, k: String, p: String): List<JSONObject> {
    val optVal = o.opt(k) ?: return emptyList()
    // A JSON null comes back as JSONObject.NULL, not Kotlin null, so it is checked separately.
    if (optVal == JSONObject.NULL) return emptyList()
    val a = optVal as? JSONArray ?: throw CardRefusal("$p$k", "`$p$k` is not a list")
    return (0 until a.length()).map {
        // The refusal path names the element index, as in "blocks.2".
        a.opt(it) as? JSONObject ?: throw CardRefusal("$p$k.$it", "`$p$k.$it` is not an object")
    }
}

/**
 * Whether s is an https URI with a host and no user info.
 */
fun httpsLink(s: String): Boolean {
    val uri = runCatching { URI(s.trim()) }.getOrNull() ?: return false
    // The scheme is compared case-insensitively. User info such as "a@host" is refused, and an
    // unparsable string gives false.
    return uri.scheme?.lowercase() == "https" &&
        !uri.host.isNullOrEmpty() &&
        uri.rawUserInfo == null
}
