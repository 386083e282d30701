// Stand-in: the box's finance, as the stand-in relay plays it (the real one reads the owner's banks,
// brokerages and revenue on the box; not rebuilt). It keeps the run's finance state (`finance.state`),
// answers finance.request with it, and carries out finance.command on it, answering finance.result and
// the state as it now stands: goal.fund adds the amount put toward a goal to what the goal has saved and
// goal.remove drops the goal; actions.approve / actions.dismiss mark the action answered; revenue.tag tags
// a revenue source business or personal and revenue.remove drops it; transactions pages through the run's
// transactions the query asks for, newest first; tax.income.classify files a transaction's income under the
// kind sent (moving its amount in the tax year's income); tax.export makes the year's transactions a CSV;
// tax.receipt / tax.document file a whole upload's kind among the tax documents; tax.profile changes the tax
// profile served with what was sent (the employment figures together, as typed; each room, as typed; the
// self-employed switch); revenue.connect with a key connects that kind's source (the data's, else a new one),
// the key never checked against Stripe or PayPal. Revenue's sign-in (revenue.connect by oauth) is a sign-in
// service, not rebuilt: it answers the run's `sign_in` address. Any other verb (bank and brokerage linking,
// trading) it turns down.
package glass.relay.standin

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import kotlin.math.abs

class StandInFinance(data: StandInData, private val uploads: Map<String, StandInRelay.Upload>) : StandInPart("finance", data.finance) {
    override fun carryOut(verb: String, args: JsonObject): JsonElement {
        fun arg(key: String) = args.get(key)?.asString
        return when (verb) {
            "goal.fund" -> fund(arg("goal"), args.get("amount")?.asDouble ?: 0.0)
            "goal.remove" -> remove(goals(), arg("goal"), "That goal is gone.")
            "actions.approve", "actions.dismiss" -> mark(
                row(state.getAsJsonArray("actions"), arg("id"), "That action is gone."),
                "state", JsonPrimitive(if (verb == "actions.approve") "approved" else "dismissed"),
            )
            "revenue.tag" -> mark(row(sources(), arg("id"), "That source is gone."), "business", JsonPrimitive(args.get("business")?.asBoolean == true))
            "revenue.remove" -> remove(sources(), arg("id"), "That source is gone.")
            "revenue.connect" -> if (arg("method") != "oauth") connect(arg("kind"), arg("key")) else JsonObject().apply {
                addProperty("authorize_url", state.get("sign_in")?.asString ?: throw Refusal("No sign-in here."))
            }
            "transactions" -> transactions(args)
            "tax.income.classify" -> classify(arg("transaction"), arg("kind") ?: "self_employed")
            "tax.export" -> export(arg("year"))
            "tax.receipt", "tax.document" -> file(arg("attachment"), arg("kind") ?: "receipt")
            "tax.profile" -> profile(args)
            else -> throw Refusal("The box here doesn't do $verb.")
        }
    }

    /** The goal [id] with [amount] added to what it has saved. */
    private fun fund(id: String?, amount: Double): JsonObject {
        val goal = row(goals(), id, "That goal is gone.")
        goal.addProperty("saved", (goal.get("saved")?.asDouble ?: 0.0) + amount)
        return goal.deepCopy()
    }

    /** The [kind]'s source (the data's, else a new one) connected with [key], which is never checked against the provider. */
    private fun connect(kind: String?, key: String?): JsonObject {
        if (kind.isNullOrBlank() || key.isNullOrBlank()) throw Refusal("No key came with it.")
        val revenue = state.getAsJsonObject("revenue") ?: JsonObject().also { state.add("revenue", it) }
        val sources = revenue.getAsJsonArray("sources") ?: JsonArray().also { revenue.add("sources", it) }
        val source = sources.map { it.asJsonObject }.firstOrNull { it.get("kind")?.asString == kind }
            ?: JsonObject().apply { addProperty("id", "$kind-${sources.size() + 1}"); addProperty("kind", kind) }.also { sources.add(it) }
        return mark(source, "status", JsonPrimitive("ok"))
    }

    /** The state's goals. */
    private fun goals(): JsonArray? = state.getAsJsonArray("goals")

    /** The revenue's sources. */
    private fun sources(): JsonArray? = state.getAsJsonObject("revenue")?.getAsJsonArray("sources")

    /** The run's transactions. */
    private fun transactionRows(): List<JsonObject> = state.getAsJsonArray("transactions")?.map { it.asJsonObject }.orEmpty()

    /** The row [id] in [list], or a refusal saying it is [gone]. */
    private fun row(list: JsonArray?, id: String?, gone: String): JsonObject =
        list?.firstOrNull { it.isJsonObject && it.asJsonObject.get("id")?.asString == id }?.asJsonObject ?: throw Refusal(gone)

    /** The row [id] taken out of [list]. */
    private fun remove(list: JsonArray?, id: String?, gone: String): JsonObject {
        val row = row(list, id, gone)
        list?.remove(row)
        return row
    }

    /** [row] with [key] set to [value]. */
    private fun mark(row: JsonObject, key: String, value: JsonElement): JsonObject {
        row.add(key, value)
        return row.deepCopy()
    }

    /** A page of the transactions the query asks for (month, category, account, words), newest first, after the row `before` names. */
    private fun transactions(args: JsonObject): JsonObject {
        fun JsonObject.text(key: String) = get(key)?.takeIf { it.isJsonPrimitive }?.asString?.lowercase().orEmpty()
        val asked = { key: String -> args.get(key)?.asString?.lowercase() }
        val rows = transactionRows().sortedByDescending { it.text("date") }.filter { t ->
            asked("month")?.let { t.text("date").startsWith(it) } != false &&
                asked("category")?.let { t.text("category") == it } != false &&
                asked("account")?.let { t.text("account") == it } != false &&
                asked("query")?.let { t.text("name").contains(it) || t.text("merchant").contains(it) } != false
        }
        val from = args.get("before")?.asString?.let { before -> rows.indexOfFirst { it.get("id")?.asString == before } + 1 } ?: 0
        return JsonObject().apply {
            add("transactions", JsonArray().apply { rows.drop(from).take(PAGE).forEach { add(it.deepCopy()) } })
            addProperty("more", from + PAGE < rows.size)
        }
    }

    /** The transaction [id] filed as [kind] income, its amount moved to that kind in the tax year's income. */
    private fun classify(id: String?, kind: String): JsonObject {
        val transaction = row(state.getAsJsonArray("transactions"), id, "That deposit is gone.")
        val was = transaction.get("income")?.asString ?: "unclassified"
        transaction.addProperty("income", kind)
        val amount = abs(transaction.get("amount")?.asDouble ?: 0.0)
        state.getAsJsonObject("tax")?.getAsJsonObject("income")?.takeIf { was != kind }?.let { income ->
            income.get(was)?.let { income.addProperty(was, it.asDouble - amount) }
            income.addProperty(kind, (income.get(kind)?.asDouble ?: 0.0) + amount)
        }
        return transaction.deepCopy()
    }

    /** The [year]'s transactions (all of them with no year) as a CSV, one row each. */
    private fun export(year: String?): JsonObject {
        val rows = transactionRows().filter { year == null || it.get("date")?.asString.orEmpty().startsWith(year) }
        val cell = { value: String -> "\"" + value.replace("\"", "\"\"") + "\"" }
        val csv = (listOf(COLUMNS) + rows.map { t -> COLUMNS.map { t.get(it)?.takeIf { v -> v.isJsonPrimitive }?.asString.orEmpty() } })
            .joinToString("\n", postfix = "\n") { it.joinToString(",", transform = cell) }
        return JsonObject().apply {
            addProperty("filename", "relay-tax${year?.let { "-$it" }.orEmpty()}.csv")
            addProperty("csv", csv)
            addProperty("rows", rows.size)
        }
    }

    /** A whole upload filed among the tax documents as [kind]. */
    private fun file(attachment: String?, kind: String): JsonObject {
        val upload = uploads[attachment ?: ""] ?: throw Refusal("That photo never arrived.")
        if (!upload.complete) throw Refusal("That photo didn't finish arriving.")
        val tax = state.getAsJsonObject("tax") ?: throw Refusal("Taxes aren't set up here.")
        val document = JsonObject().apply { addProperty("kind", kind) }
        (tax.getAsJsonArray("documents") ?: JsonArray().also { tax.add("documents", it) }).add(document)
        return document.deepCopy()
    }

    /** The tax profile with what [args] change: the employment figures together, the rooms, the self-employed switch. */
    private fun profile(args: JsonObject): JsonObject {
        val tax = state.getAsJsonObject("tax") ?: throw Refusal("Taxes aren't set up here.")
        val profile = tax.getAsJsonObject("profile") ?: JsonObject().also { tax.add("profile", it) }
        args.getAsJsonObject("employment")?.let { profile.add("employment", it.deepCopy().apply { addProperty("source", "typed") }) }
        listOf("rrsp_room", "tfsa_room", "fhsa_room").forEach { room ->
            args.get(room)?.let { profile.add(room, JsonObject().apply { add("amount", it); addProperty("room_source", "typed") }) }
        }
        args.get("self_employed")?.let { profile.add("self_employed", it) }
        return profile.deepCopy()
    }

    private companion object {
        /** Transactions to a page. */
        const val PAGE = 25

        /** The export's columns, as the transactions carry them. */
        val COLUMNS = listOf("date", "name", "merchant", "amount", "currency", "category", "income")
    }
}
