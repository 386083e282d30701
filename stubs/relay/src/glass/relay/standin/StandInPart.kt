// Stand-in: what the stand-in box's parts that take commands share (its fitness coach, its finance): the part's
// state kept from the run's, `<part>.request` answered with it, and `<part>.command` carried out on it, answered
// with `<part>.result` and the state as it now stands.
package glass.relay.standin

import com.google.gson.JsonElement
import com.google.gson.JsonObject

abstract class StandInPart(private val part: String, run: JsonObject?) {
    /** The part's state as the box keeps it: the run's, changed by every command carried out. */
    val state: JsonObject = run?.deepCopy() ?: JsonObject().apply { addProperty("available", false) }

    /** What the box refuses a command for. */
    protected class Refusal(message: String) : Exception(message)

    /** The frames the box answers a phone's [type] frame with; none for other frames. */
    @Synchronized
    fun answer(type: String?, id: String?, payload: JsonObject): List<Pair<String, JsonObject>> = when (type) {
        "$part.request" -> listOf("$part.state" to state.deepCopy())
        "$part.command" -> listOf("$part.result" to result(id, payload), "$part.state" to state.deepCopy())
        else -> emptyList()
    }

    /** What [verb] with [args] comes to, once carried out on [state]; a [Refusal] when it can't be. */
    protected abstract fun carryOut(verb: String, args: JsonObject): JsonElement

    private fun result(id: String?, payload: JsonObject): JsonObject {
        val verb = payload.get("verb")?.asString.orEmpty()
        val args = payload.getAsJsonObject("args") ?: JsonObject()
        return JsonObject().apply {
            addProperty("re", id)
            addProperty("verb", verb)
            try {
                val done = carryOut(verb, args)
                addProperty("ok", true)
                add("result", done)
            } catch (e: Refusal) {
                addProperty("ok", false)
                addProperty("error", e.message)
            }
        }
    }
}
