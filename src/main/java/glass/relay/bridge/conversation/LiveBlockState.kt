package glass.relay.bridge.conversation

import org.json.JSONObject

/**
 * One live block's retained inputs: slider values and page, option picks, task ticks, and the widget that wrote them.
 *
 * Serialized by hand to and from org.json; empty parts are left out of the written object.
 */
data class LiveBlockState(
        /** key -> held slider value. */
        val values: Map<String, Double> = emptyMap(),
        /** slider page. */
        val page: Int = 0,
        /** options index -> selected option index. */
        val picks: Map<Int, Int> = emptyMap(),
        /** tasks index -> done. */
        val ticks: Map<Int, Boolean> = emptyMap(),
        /** the widget that last wrote this state, if any. */
        val widget: String? = null
) {
    /** this state as JSON, with the "values", "page", "picks", "ticks" and "widget" entries that are set. */
    internal fun json(): JSONObject =
            JSONObject().apply {
                // Empty maps, a zero page and a missing widget are not written.
                if (values.isNotEmpty()) put("values", JSONObject().apply { values.forEach { (k, v) -> put(k, v) } })
                // A zero page is left out because reading fills in 0 when the entry is absent, so
                // the round trip still holds.
                if (page != 0) put("page", page)
                // JSON object keys are strings, so indexes are written as text and parsed back by
                // of.
                if (picks.isNotEmpty()) put("picks", JSONObject().apply { picks.forEach { (k, v) -> put(k.toString(), v) } })
                if (ticks.isNotEmpty()) put("ticks", JSONObject().apply { ticks.forEach { (k, v) -> put(k.toString(), v) } })
                widget?.let { put("widget", it) }
            }

    companion object {
        /** reads the sub-object under [key] as a map, dropping entries [f] turns into null; empty when the sub-object is absent. */
        private fun <V : Any> ofMap(o: JSONObject, key: String, f: (JSONObject, String) -> V?): Map<String, V> =
                o.optJSONObject(key)
                        ?.let { obj ->
                            obj.keys().asSequence().mapNotNull { k -> f(obj, k)?.let { v -> k to v } }.toMap()
                        }
                        ?: emptyMap()

        /** reads a saved state back; absent or malformed fields take their defaults. */
        fun of(o: JSONObject): LiveBlockState {
            // Filtering also keeps a decoded state writable again, since org.json rejects
            // non-finite doubles on put.
            val values =
                    ofMap(o, "values") { obj, k ->
                        // Non-numbers and non-finite values are dropped.
                        (obj.opt(k) as? Number)?.toDouble()?.takeIf { it.isFinite() }
                    }
            // An absent or non-numeric page reads as 0.
            val page = o.optInt("page", 0)
            // Fractional picks truncate, so 2.7 reads as 2. Keys that are not integers are
            // dropped.
            val picks =
                    ofMap(o, "picks") { obj, k -> (obj.opt(k) as? Number)?.toInt() }
                            .mapNotNull { (k, opt) -> k.toIntOrNull()?.let { it to opt } }
                            .toMap()
            // Only real booleans are kept, so a string "true" is dropped, as are keys that are not
            // integers.
            val ticks =
                    ofMap(o, "ticks") { obj, k -> obj.opt(k) as? Boolean }
                            .mapNotNull { (k, opt) -> k.toIntOrNull()?.let { it to opt } }
                            .toMap()
            // A widget that is not a string reads as null.
            val widget = o.opt("widget") as? String
            return LiveBlockState(values = values, page = page, picks = picks, ticks = ticks, widget = widget)
        }
    }
}
