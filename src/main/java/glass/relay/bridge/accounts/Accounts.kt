/*
 * Null-tolerant readers for org.json values, plus trimming and accent folding of text. Each helper
 * is both a plain function and an extension; @JvmName keeps their otherwise clashing JVM
 * signatures apart.
 */
package glass.relay.bridge.accounts

import java.text.Normalizer
import org.json.JSONArray
import org.json.JSONObject

internal fun nonEmpty(value: String?): String? = value?.trim()?.takeIf { it.isNotEmpty() }

@JvmName("nonEmptyOf")
internal fun String?.nonEmpty(): String? = nonEmpty(this)

/**
 * Blank and non-string entries are skipped, so [" a ", 5, ""] gives ["a"]; a null array gives an
 * empty list.
 */
private fun strings(a: JSONArray?): List<String> =
    if (a == null) emptyList() else (0 until a.length()).mapNotNull { nonEmpty(a.opt(it) as? String) }

@JvmName("stringsOf")
internal fun JSONArray?.strings(): List<String> = strings(this)

internal fun JSONObject.str(name: String): String? = opt(name) as? String

@JvmName("strOf")
internal fun str(o: JSONObject, name: String): String? = o.str(name)

/**
 * Any Number is truncated, so 3.9 reads as 3; a missing or non-numeric field gives null.
 */
internal fun JSONObject.long_(name: String): Long? = (opt(name) as? Number)?.toLong()

internal fun JSONObject.long(name: String): Long? = long_(name)

@JvmName("longOf")
internal fun long(o: JSONObject, name: String): Long? = o.long_(name)

internal fun JSONObject.bool(name: String): Boolean? = opt(name) as? Boolean

@JvmName("boolOf")
internal fun bool(o: JSONObject, name: String): Boolean? = o.bool(name)

/**
 * Accent- and case-insensitive form of the text: NFD decomposition, combining marks stripped, lowercased.
 */
internal fun fold(text: String): String {
    val decomposed = Normalizer.normalize(text, Normalizer.Form.NFD)
    // "Café" decomposes into "Cafe" plus a combining accent, which is stripped, giving "cafe".
    return decomposed.replace("\\p{Mn}+".toRegex(), "").lowercase()
}

@JvmName("foldOf")
internal fun String.fold(): String = fold(this)
