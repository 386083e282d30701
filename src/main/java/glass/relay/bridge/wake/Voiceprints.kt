package glass.relay.bridge.wake

import org.json.JSONArray
import org.json.JSONException

/**
 * The enrolled profiles, as one value: which labels exist, and the JSON list that persists them.
 */
object Voiceprints {
    /**
     * [print] appended, replacing any existing print with the same label.
     */
    fun saving(print: Voiceprint, into: List<Voiceprint>): List<Voiceprint> =
        into.filter { it.label != print.label } + print

    /** [label] removed; absent names are a no-op rather than an error. */
    fun forgetting(label: String, from: List<Voiceprint>): List<Voiceprint> =
        from.filter { it.label != label }

    /** The whole list as the profile file's content, a JSON array. */
    fun encode(prints: List<Voiceprint>): String =
        JSONArray().apply { prints.forEach { put(it.toJson()) } }.toString()

    /**
     * An empty list rather than a partial one when the text is not valid JSON or any entry is
     * invalid.
     */
    fun decode(text: String): List<Voiceprint> =
        try {
            // A malformed text or a non-object entry throws, and one invalid entry fails the
            // takeIf check, so any bad entry yields an empty list, never a partial one.
            val entries = JSONArray(text)
            (0 until entries.length())
                .map { Voiceprint.fromJson(entries.getJSONObject(it)) }
                .takeIf { decoded -> decoded.all { it != null } }
                ?.filterNotNull()
                ?: emptyList()
        } catch (e: JSONException) {
            emptyList()
        }
}
