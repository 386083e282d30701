package glass.relay.bridge.work

import kotlin.math.abs
import kotlin.math.floor
import org.json.JSONArray
import org.json.JSONObject

/**
 * Strict readers over JSON parameter objects: a key PRESENT but of the
 * wrong type signals [WorkJsonMismatch] instead of being coerced.
 *
 * Present-null counts as absent.
 */
class WorkJson(val o: JSONObject) {
    /**
     * opt gives null for a missing key and JSONObject.NULL for a JSON null. Both become null here,
     * which is how present-null reads as absent.
     */
    private fun raw(key: String): Any? = o.opt(key).takeIf { it != null && it != JSONObject.NULL }

    fun has(key: String): Boolean = raw(key) != null

    /** String field, absent-null → null; wrong type → mismatch. */
    fun string(key: String): String? = when (val v = raw(key)) {
        null -> null
        is String -> v
        else -> throw WorkJsonMismatch()
    }

    fun required(key: String): String = string(key) ?: throw WorkJsonMismatch()

    fun long(key: String): Long? = when (val v = raw(key)) {
        null -> null
        is Number -> wholeOf(v)
        else -> throw WorkJsonMismatch()
    }

    fun int(key: String): Int? = long(key)?.let {
        // The range check runs on the Long, so 3000000000 is a mismatch rather than wrapping to a
        // negative Int.
        if (it < Int.MIN_VALUE || it > Int.MAX_VALUE) throw WorkJsonMismatch()
        it.toInt()
    }

    /**
     * Unlike long, there is no whole-number gate here, so both 2 and 2.5 read.
     */
    fun double(key: String): Double? = when (val v = raw(key)) {
        null -> null
        is Number -> v.toDouble()
        else -> throw WorkJsonMismatch()
    }

    fun bool(key: String): Boolean? = when (val v = raw(key)) {
        null -> null
        is Boolean -> v
        else -> throw WorkJsonMismatch()
    }

    fun obj(key: String): WorkJson? = when (val v = raw(key)) {
        null -> null
        is JSONObject -> WorkJson(v)
        else -> throw WorkJsonMismatch()
    }

    fun strings(key: String): List<String>? =
        array(key) { it as? String ?: throw WorkJsonMismatch() }

    fun <T> objects(key: String, read: (WorkJson) -> T): List<T>? =
        array(key) { read(WorkJson(it as? JSONObject ?: throw WorkJsonMismatch())) }

    /**
     * A null element inside an array is a mismatch, not skipped: ["a", null] fails the whole list.
     */
    private fun <T> array(key: String, each: (Any) -> T): List<T>? = when (val v = raw(key)) {
        null -> null
        is JSONArray -> (0 until v.length()).map { i ->
            each(v.opt(i)?.takeIf { x -> x != JSONObject.NULL } ?: throw WorkJsonMismatch())
        }
        else -> throw WorkJsonMismatch()
    }

    companion object {
        /** Whole-number gate: a fractional, non-finite or out-of-range number is a mismatch. */
        fun wholeOf(n: Number): Long {
            // Integer types are already whole and in range, so they skip the Double round trip,
            // which loses precision above 2^53.
            if (n is Int || n is Long || n is Short || n is Byte) return n.toLong()
            val d = n.toDouble()
            // 9.2e18 sits just below Long.MAX_VALUE (about 9.22e18), so toLong below cannot clamp.
            // 1.5, NaN or Infinity is a mismatch.
            if (!d.isFinite() || d != floor(d) || abs(d) >= 9.2e18) throw WorkJsonMismatch()
            return d.toLong()
        }

        /**
         * Wrap an already-parsed params object and decode it strictly.
         * null for both a non-object and a type mismatch.
         */
        fun <T> decode(params: Any?, read: (WorkJson) -> T): T? {
            val o = params as? JSONObject ?: return null
            return try {
                read(WorkJson(o))
            } catch (_: WorkJsonMismatch) {
                // A mismatch anywhere in read, including nested obj or objects reads, turns the
                // whole decode into null.
                null
            }
        }
    }
}
