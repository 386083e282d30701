package glass.relay.bridge.fitness

import glass.relay.bridge.people.Unreadable
import org.json.JSONObject

/**
 * Strict optional-key reads. JSON null or a missing key reads as null; any
 * other value must have the expected type or it throws. [word] reads a
 * non-string as null.
 */
internal object FJ {
    /**
     * JSONObject.NULL is checked too, because opt returns it for an explicit JSON null.
     */
    private fun present(o: JSONObject, key: String): Any? =
        o.opt(key).takeUnless { it == null || it == JSONObject.NULL }

    fun doubleOpt(o: JSONObject, key: String): Double? =
        present(o, key)?.let { (it as? Number)?.toDouble() ?: throw Unreadable() }

    fun intOpt(o: JSONObject, key: String): Int? = present(o, key)?.let {
        (it as? Number)?.let { n ->
            if (n.toDouble() != Math.floor(n.toDouble())) throw Unreadable()
            n.toInt()
        } ?: throw Unreadable()
    }

    /**
     * Unlike the other reads, a wrong type here never throws.
     */
    fun word(o: JSONObject, key: String): String? = (o.opt(key) as? String)
}
