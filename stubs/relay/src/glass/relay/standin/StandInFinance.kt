// Stand-in: the box's finance, as the stand-in relay plays it (the real one reads the owner's banks,
// brokerages and revenue on the box; not rebuilt). It keeps the run's finance state (`finance.state`),
// answers finance.request with it, and carries out finance.command on it, answering finance.result and
// the state as it now stands: goal.fund adds the amount put toward a goal to what the goal has saved.
// Any other verb it turns down.
package glass.relay.standin

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

class StandInFinance(data: StandInData) : StandInPart("finance", data.finance) {
    override fun carryOut(verb: String, args: JsonObject): JsonElement = when (verb) {
        "goal.fund" -> fund(args.get("goal")?.asString, args.get("amount")?.asDouble ?: 0.0)
        else -> throw Refusal("The box here doesn't do $verb.")
    }

    /** The goal [id] with [amount] added to what it has saved. */
    private fun fund(id: String?, amount: Double): JsonObject {
        val goal = goals().firstOrNull { it.get("id")?.asString == id } ?: throw Refusal("That goal is gone.")
        goal.addProperty("saved", (goal.get("saved")?.asDouble ?: 0.0) + amount)
        return goal.deepCopy()
    }

    /** The state's goals, a bare list or one held under `items` or `goals`. */
    private fun goals(): List<JsonObject> {
        val held = state.get("goals")
        val list = if (held?.isJsonObject == true) held.asJsonObject.let { it.getAsJsonArray("items") ?: it.getAsJsonArray("goals") } else held as? JsonArray
        return list?.mapNotNull { it.takeIf { g -> g.isJsonObject }?.asJsonObject }.orEmpty()
    }
}
