package glass.relay.bridge.goals

import org.json.JSONArray
import org.json.JSONObject

/** A command as a `verb` plus its `args`. */
data class LoopCommand(val verb: String, val args: Map<String, Any> = emptyMap()) {
    /** `{"verb","args"}`, with list arguments wrapped as JSON arrays. One shallow level only. */
    fun payload(): JSONObject {
        val argsObject = JSONObject()
        for ((key, value) in args) {
            argsObject.put(key, if (value is List<*>) JSONArray(value) else value)
        }
        return JSONObject()
            .put("verb", verb)
            .put("args", argsObject)
    }

    /**
     * Only "enable" waits 60 seconds. Every other verb, including unrecognised ones, waits 30.
     */
    val patienceSeconds: Int get() = if (verb == "enable") 60 else 30
}
