package glass.relay.bridge.steer

import org.json.JSONObject

sealed class SteerTarget {
    /** A target by `id`, with `item` when one is named. */
    data class Id(val id: String, val item: String? = null) : SteerTarget()

    /** A target by `ref`. */
    data class Ref(val ref: String) : SteerTarget()

    /** Encodes the target as a JSON object. */
    fun json(): JSONObject = when (this) {
        is Id -> JSONObject().put("id", id).also { json -> item?.let { json.put("item", it) } }
        is Ref -> JSONObject().put("ref", ref)
    }

    companion object {
        /** Decodes the `steer` object; `ref` wins, then `id`, else null. */
        fun decode(json: JSONObject?): SteerTarget? {
            if (json == null) return null
            // ref is checked first, so an object carrying both ref and id decodes as Ref and any
            // item is dropped.
            json.text("ref")?.let { return Ref(it) }
            // A non-string or empty id counts as missing.
            val id = json.text("id") ?: return null
            return Id(id, json.text("item"))
        }
    }
}
