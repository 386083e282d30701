package glass.relay.bridge.goals

import org.json.JSONArray
import org.json.JSONObject

/**
 * One request to the `growth:` action. The payload is exactly what the tool reads on stdin —
 * `{"verb": ..., "args": {...}}` — and nothing here decides anything about it: the tool owns the
 * contract.
 *
 * @param verb The verb this request exercises; see [GrowthVerb].
 * @param args Forwarded as the tool's `args` object, so it stays arbitrary JSON.
 */
data class GrowthCommand(
    val verb: GrowthVerb,
    val args: Map<String, Any> = emptyMap(),
) {
    /**
     * The exact object the tool reads from stdin as `{"verb": ..., "args": {...}}`. List-valued
     * args become JSON arrays.
     */
    val payload: JSONObject
        get() {
            val encodedArgs = JSONObject()
            for ((key, value) in args) {
                // Lists are wrapped explicitly so they go out as JSON arrays; every other value is
                // put in unchanged.
                encodedArgs.put(
                    key,
                    if (value is List<*>) JSONArray(value as List<Any?>) else value,
                )
            }
            return JSONObject().put("verb", verb.wire).put("args", encodedArgs)
        }

    /**
     * How long to wait for an answer to this verb, in seconds. Slow verbs get longer; everything
     * else gets thirty.
     */
    val patienceSeconds: Int
        get() = when (verb) {
            GrowthVerb.ListenRefresh -> 90
            // The kind is compared as the string "paper", so a caller must pass that string rather
            // than an enum constant to get ninety seconds.
            GrowthVerb.JournalAdd -> if (args["kind"] == "paper") 90 else 30
            GrowthVerb.ListenPlay, GrowthVerb.JournalPlay -> 60
            else -> 30
        }
}
