/*
 * Reads typed values out of org.json objects, turning a missing required key or a wrong type into
 * Unreadable. read runs a decode block and converts Unreadable or a JSON parse error into null. So
 * when a decode is wrapped in read, one bad field makes the whole result null rather than partial.
 * Optional readers return null or a fallback only for absence, never for a wrong type.
 */
package glass.relay.bridge.people

import java.time.OffsetDateTime
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Decoding helpers for People JSON. A value of the wrong type throws [Unreadable].
 */
object PeopleJson {

    /** Decode a reply. Null when it doesn't parse or a value is unreadable. */
    fun <T> read(block: PeopleJson.() -> T): T? = try {
        block()
    } catch (_: Unreadable) {
        null
    } catch (_: JSONException) {
        // The top-level parse: an empty or non-JSON body throws here.
        null
    }

    fun obj(value: Any?): JSONObject = value as? JSONObject ?: throw Unreadable()

    private fun present(o: JSONObject, key: String): Any? {
        // opt gives JSONObject.NULL for an explicit JSON null; both that and a missing key count
        // as absent for every reader below.
        val value = o.opt(key)
        return if (value == null || value == JSONObject.NULL) null else value
    }

    fun str(o: JSONObject, key: String): String = present(o, key) as? String ?: throw Unreadable()

    fun strOpt(o: JSONObject, key: String): String? = present(o, key)?.let { it as? String ?: throw Unreadable() }

    /**
     * Only absence falls back; a present non-string still throws.
     */
    fun strOr(o: JSONObject, key: String, fallback: String = ""): String = strOpt(o, key) ?: fallback

    /** Present and non-empty. */
    fun strNonEmpty(o: JSONObject, key: String): String? = strOpt(o, key)?.takeIf { it.isNotEmpty() }

    fun bool(o: JSONObject, key: String, fallback: Boolean): Boolean =
        present(o, key)?.let { it as? Boolean ?: throw Unreadable() } ?: fallback

    fun boolOpt(o: JSONObject, key: String): Boolean? =
        present(o, key)?.let { it as? Boolean ?: throw Unreadable() }

    fun int(o: JSONObject, key: String, fallback: Int): Int {
        val value = present(o, key) ?: return fallback
        val number = value as? Number ?: throw Unreadable()
        val d = number.toDouble()
        // Rejects fractions and infinities, so 3.0 reads as 3 but 2.5 throws; NaN also throws
        // because it never equals its own floor.
        if (d != kotlin.math.floor(d) || d.isInfinite()) throw Unreadable()
        return number.toInt()
    }

    fun double(o: JSONObject, key: String, fallback: Double): Double =
        present(o, key)?.let { it as? Number ?: throw Unreadable() }?.toDouble() ?: fallback

    /**
     * Epoch millis for one timestamp: an RFC 3339 string, or a number of epoch seconds.
     */
    fun instant(value: Any?): Long = when (value) {
        is String -> try {
            // A string must carry a zone offset or it becomes Unreadable; a number is taken as
            // seconds, so 1.5 becomes 1500 ms.
            OffsetDateTime.parse(value.trim()).toInstant().toEpochMilli()
        } catch (_: Exception) {
            throw Unreadable()
        }
        is Number -> Math.round(value.toDouble() * 1000)
        else -> throw Unreadable()
    }

    fun date(o: JSONObject, key: String): Long = instant(present(o, key) ?: throw Unreadable())

    fun dateOpt(o: JSONObject, key: String): Long? = present(o, key)?.let { instant(it) }

    /**
     * Catches only Unreadable, so a badly typed or unparsable timestamp reads as null, the same as
     * a missing one.
     */
    fun dateLoose(o: JSONObject, key: String): Long? = try { dateOpt(o, key) } catch (_: Unreadable) { null }

    fun <T> list(o: JSONObject, key: String, row: (Any?) -> T): List<T> = listOpt(o, key, row) ?: emptyList()

    fun <T> listOpt(o: JSONObject, key: String, row: (Any?) -> T): List<T>? {
        // A missing or null key gives null while a non-array throws; an Unreadable from row on any
        // element aborts the whole list.
        val present = present(o, key) ?: return null
        val arr = present as? JSONArray ?: throw Unreadable()
        val out = ArrayList<T>(arr.length())
        var i = 0
        while (i < arr.length()) {
            out.add(row(arr.opt(i))); i++
        }
        return out
    }
}
