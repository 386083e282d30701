/*
 * Carries a user's answer to a card and serializes it with json(): card and rev are always
 * written, while action, item, values and intent are added only when present.
 */
package glass.relay.bridge.conversation

import org.json.JSONArray
import org.json.JSONObject

data class CardAnswerRequest(
    val card: String,
    val rev: Long,
    val action: String? = null,
    val item: String? = null,
    val values: Map<String, Any> = emptyMap(),
    val intent: IntentAnswer? = null,
) {
    data class IntentAnswer(val id: String, val hash: String, val decision: String)

    fun json(): JSONObject {
        val o = JSONObject().put("card", card).put("rev", rev)
        /**
         * Null and empty strings are both left out, so the key is absent rather than sent blank.
         */
        if (!action.isNullOrEmpty()) o.put("action", action)
        if (!item.isNullOrEmpty()) o.put("item", item)
        if (values.isNotEmpty()) {
            val v = JSONObject()
            // List values are wrapped in a JSONArray; other values are put as given.
            for ((k, x) in values) v.put(k, if (x is List<*>) JSONArray(x) else x)
            o.put("values", v)
        }
        intent?.let {
            o.put("intent", JSONObject().put("id", it.id).put("hash", it.hash).put("decision", it.decision))
        }
        return o
    }
}
