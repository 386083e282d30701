package glass.relay.bridge.accounts

import java.text.Normalizer
import org.json.JSONArray
import org.json.JSONObject

private fun nonEmpty(value: String?): String? = value?.trim()?.takeIf { it.isNotEmpty() }

private fun strings(a: JSONArray?): List<String> =
    if (a == null) emptyList() else (0 until a.length()).mapNotNull { nonEmpty(a.opt(it) as? String) }

private fun JSONObject.str(name: String): String? = opt(name) as? String

/**
 * Any JSON number is truncated to Long, so 1.9 gives 1.
 */
private fun JSONObject.long_(name: String): Long? = (opt(name) as? Number)?.toLong()

private fun JSONObject.bool(name: String): Boolean? = opt(name) as? Boolean

/**
 * Accent- and case-insensitive form of the text: NFD decomposition, combining marks stripped, lowercased.
 */
internal fun fold(text: String): String {
    val decomposed = Normalizer.normalize(text, Normalizer.Form.NFD)
    // "Café" decomposes to "e" plus a combining acute, which is stripped, giving "cafe".
    return decomposed.replace("\\p{Mn}+".toRegex(), "").lowercase()
}
