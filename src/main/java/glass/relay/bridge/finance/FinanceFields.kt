package glass.relay.bridge.finance

import org.json.JSONArray
import org.json.JSONObject

/** Reads the decoded JSON tree without trusting any of its shape. */
class FinanceFields(val o: JSONObject) {
    /**
     * JSON null counts as absent, so every reader below falls through to its next name.
     */
    private fun present(name: String): Any? = o.opt(name).takeIf { it != null && it != JSONObject.NULL }

    fun string(vararg names: String): String? {
        for (name in names) {
            // Text is trimmed, and a blank value moves on to the next name.
            val text = (present(name) as? String)?.trim()?.takeIf { it.isNotEmpty() } ?: continue
            return text
        }
        return null
    }

    fun number(vararg names: String): Double? {
        for (name in names) {
            // Non-numbers and NaN or infinite values both move on to the next name.
            val v = (present(name) as? Number)?.toDouble() ?: continue
            if (v.isFinite()) return v
        }
        return null
    }

    fun flag(vararg names: String): Boolean? {
        for (name in names) {
            // Only a real JSON boolean counts. The string "true" moves on to the next name.
            return present(name) as? Boolean ?: continue
        }
        return null
    }

    fun instant(vararg names: String): Long? {
        for (name in names) {
            // A timestamp that fails to parse moves on to the next name.
            return FinanceFormat.instant(present(name) as? String) ?: continue
        }
        return null
    }

    fun fields(vararg names: String): FinanceFields? {
        for (name in names) {
            return FinanceFields(present(name) as? JSONObject ?: continue)
        }
        return null
    }

    fun array(vararg names: String): JSONArray? {
        for (name in names) {
            return present(name) as? JSONArray ?: continue
        }
        return null
    }

    /** Every element of the first array under [names], in order, through [row]; rows that map to
     *  `null` are dropped. Empty when none of [names] holds an array. */
    fun <T> list(names: Array<String>, row: (Any?) -> T?): List<T> =
        listIfPresent(names, row).orEmpty()

    /** As [list], with the names written out. */
    @JvmName("listOf")
    fun <T> list(vararg names: String, transform: (Any?) -> T?): List<T> = list(arrayOf(*names), transform)

    /** As [list], but `null` when none of [names] holds an array — which is not the same as an
     *  empty array. */
    fun <T> listIfPresent(names: Array<String>, row: (Any?) -> T?): List<T>? {
        val source = array(*names) ?: return null
        val out = mutableListOf<T>()
        var index = 0
        while (index < source.length()) {
            row(source.opt(index))?.let(out::add)
            index += 1
        }
        return out
    }

    fun strings(vararg names: String): List<String>? =
        listIfPresent(arrayOf(*names)) { (it as? String)?.trim()?.takeIf { s -> s.isNotEmpty() } }

    /**
     * A number is truncated, so 2.9 gives 2. A negative or non-finite number moves on. An array
     * counts its elements.
     */
    fun count(vararg names: String): Int? {
        for (name in names) {
            when (val raw = present(name)) {
                is Number -> {
                    val d = raw.toDouble()
                    if (d.isFinite() && d >= 0) return d.toInt()
                }
                is JSONArray -> return raw.length()
                else -> continue
            }
        }
        return null
    }

    fun numbers(vararg names: String): Map<String, Double>? {
        // Only the first name holding an object is read. Non-numeric entries inside it are skipped
        // and do not fall through to later names.
        val source = names.firstNotNullOfOrNull { present(it) as? JSONObject } ?: return null
        return source.keys().asSequence()
            .mapNotNull { key -> (source.opt(key) as? Number)?.toDouble()?.takeIf { it.isFinite() }?.let { key to it } }
            .toMap()
    }

    companion object {
        fun of(value: Any?): FinanceFields? = (value as? JSONObject)?.let(::FinanceFields)
    }
}
