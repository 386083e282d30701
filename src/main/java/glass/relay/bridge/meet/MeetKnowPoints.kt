package glass.relay.bridge.meet

import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * What a person card SAYS.
 *
 * A card may carry `points` — short distinct things — besides its summary.
 * Two shapes arrive for the same field and both are handled here: an
 * array of strings, and an array of `{text}` objects. A single value is
 * treated as a one-element list.
 */
object MeetKnowPoints {
    /** How many points we keep at most. */
    const val LISTED = 4

    /** Decoded, trimmed, de-duplicated, capped — from either shape. */
    fun decode(raw: Any?): List<String> {
        // org.json returns JSONObject.NULL for a JSON null, so it counts as absent just like
        // Kotlin null.
        if (raw == null || raw == JSONObject.NULL) return emptyList()
        // Any value that is not an array, including a lone object, is read as a one-item list.
        val items = when (raw) {
            is JSONArray -> (0 until raw.length()).map { raw.opt(it) }
            else -> listOf(raw)
        }
        val out = ArrayList<String>()
        for (item in items) {
            // Numbers, booleans and nested arrays give null and are skipped, as are objects whose
            // "text" is not a string.
            val text = when (item) {
                is String -> item
                is JSONObject -> item.opt("text") as? String
                else -> null
            }?.trim() ?: continue
            if (text.isEmpty()) continue
            // Duplicates are dropped regardless of case.
            if (out.any { it.equals(text, ignoreCase = true) }) continue
            out.add(text)
            // Decoding stops at the cap, so with six distinct points only the first four are kept.
            if (out.size == LISTED) break
        }
        return out
    }

    /**
     * Exactly one of the two forms is shown, never both.
     */
    sealed class Shown {
        /** The trimmed summary as a single line. */
        data class Line(val line: String) : Shown()

        /** The decoded points. */
        data class Points(val points: List<String>) : Shown()
    }

    /** The points when any survive decoding, else the trimmed summary. */
    fun shown(summary: String, points: List<String>, locale: Locale = Locale.getDefault()): Shown {
        // The caller's list goes through decode again, so it gets the same trimming,
        // de-duplication and cap.
        val listed = decode(JSONArray(points))
        return if (listed.isNotEmpty()) Shown.Points(listed)
        else Shown.Line(summary.trim())
    }

    /** The summary split into sentences, or the whole summary if none are found. */
    fun sentences(summary: String, locale: Locale = Locale.getDefault()): List<String> =
        MeetSentences.of(summary, locale).ifEmpty { listOf(summary) }
}
