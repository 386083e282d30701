// Stand-in: the box's fitness coach, as the stand-in relay plays it (the real coach reads photos with
// a model on the box; not rebuilt). It keeps the run's fitness day (`fitness.state`), answers
// fitness.request with it, and carries out fitness.command on it, answering fitness.result and the
// day as it now stands: profile.set keeps the details sent as the day's profile, weight.add adds the
// weigh-in sent to the day's weights (at the time it names, or now), meal.photo logs the meal the run
// says the photo shows, meal.look the one it says the glasses see and meal.text the one
// it says the words typed describe, scan.body and scan.face score their photos with the run's report
// for that kind (a friend's scan is not kept), photo hands back an uploaded picture, plan.make makes
// the run's plan the day's program over the days asked, progress sums up the day's weigh-ins, meals
// and scans with the run's earlier days over the range asked, groceries makes the run's grocery plan
// the day's list and groceries.check ticks one of its lines. A photo must be a whole upload of an
// image type.
package glass.relay.standin

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.Base64

class StandInFitness(private val data: StandInData, private val uploads: Map<String, StandInRelay.Upload>) :
    StandInPart("fitness", data.fitness?.getAsJsonObject("state")) {
    private var made = 0

    override fun carryOut(verb: String, args: JsonObject): JsonElement {
        val guest = args.get("guest")?.asBoolean == true
        return when (verb) {
            "profile.set" -> profile(args)
            "weight.add" -> weigh(args)
            "meal.photo" -> meal(run("photo_meal"), "photo", picture(args.get("attachment")?.asString))
            "meal.look" -> meal(run("look_meal"), "photo")
            "meal.text" -> meal(
                run("text_meals").getAsJsonObject(args.get("said")?.asString?.lowercase() ?: "") ?: throw Refusal("Nothing to go on."),
                "said",
            )
            "plan.make" -> plan(args.get("days")?.asInt ?: 3)
            "progress" -> progress(args.get("days")?.asInt ?: 0)
            "scan.body" -> scan("body", args.getAsJsonArray("photos")?.map { picture(it.asString) }.orEmpty(), guest)
            "scan.face" -> scan("face", listOf(picture(args.get("photo")?.asString)), guest)
            "photo" -> JsonObject().apply {
                addProperty("data", Base64.getEncoder().encodeToString(uploads.getValue(picture(args.get("id")?.asString)).bytes()))
            }
            "groceries" -> groceries(args.get("days")?.asInt ?: 7)
            "groceries.check" -> check(args)
            else -> throw Refusal("The coach here doesn't do $verb.")
        }
    }

    /** The id of a whole upload of an image type, or a refusal. */
    private fun picture(id: String?): String {
        val upload = uploads[id ?: ""] ?: throw Refusal("That photo never arrived.")
        if (!upload.complete) throw Refusal("That photo didn't finish arriving.")
        if (upload.declared.get("mime")?.asString?.startsWith("image/") != true) throw Refusal("That isn't a picture.")
        return id!!
    }

    private fun run(name: String): JsonObject = data.fitness?.getAsJsonObject(name) ?: throw Refusal("Nothing to go on.")

    private fun now(): Double = System.currentTimeMillis() / 1000.0

    /** The details sent (`profile.set`'s wire names) kept as the day's profile, no longer missing. */
    private fun profile(args: JsonObject): JsonObject {
        val profile = state.getAsJsonObject("profile") ?: JsonObject().also { state.add("profile", it) }
        for ((wire, key) in PROFILE) args.get(wire)?.let { profile.add(key, it.deepCopy()) }
        state.getAsJsonArray("missing")?.let { missing ->
            state.add("missing", JsonArray().apply { missing.filterNot { args.has(it.asString) }.forEach(::add) })
        }
        return profile.deepCopy()
    }

    /** The weigh-in sent, at the time it names or now, added to the day's weigh-ins. */
    private fun weigh(args: JsonObject): JsonObject {
        val weight = JsonObject().apply {
            addProperty("id", "weight-${++made}")
            add("at", args.get("at") ?: JsonPrimitive(now()))
            add("kg", args.get("kg") ?: throw Refusal("No weight to add."))
            addProperty("source", args.get("source")?.asString ?: "typed")
        }
        (state.getAsJsonArray("weights") ?: JsonArray().also { state.add("weights", it) }).add(weight)
        return weight.deepCopy()
    }

    /** The meal the run says was [seen], logged on the day and added to what was eaten. */
    private fun meal(seen: JsonObject, source: String, photo: String? = null): JsonObject {
        val meal = seen.deepCopy().apply {
            addProperty("id", "meal-${++made}")
            addProperty("at", now())
            addProperty("day", state.get("day")?.asString)
            addProperty("source", source)
            photo?.let { addProperty("photo", it) }
        }
        (state.getAsJsonArray("meals") ?: JsonArray().also { state.add("meals", it) }).add(meal)
        val eaten = state.getAsJsonObject("eaten") ?: JsonObject().also { state.add("eaten", it) }
        for (key in listOf("kcal", "protein", "carbs", "fat")) {
            eaten.addProperty(key, (eaten.get(key)?.asDouble ?: 0.0) + (meal.get(key)?.asDouble ?: 0.0))
        }
        return meal
    }

    /** The photos scored with the run's report for [kind]; the latest of its kind unless a friend's. */
    private fun scan(kind: String, photos: List<String>, guest: Boolean): JsonObject {
        if (photos.isEmpty()) throw Refusal("No photo to score.")
        val scan = JsonObject().apply {
            addProperty("id", "scan-${++made}")
            addProperty("at", now())
            addProperty("kind", kind)
            add("photos", JsonArray().apply { photos.forEach(::add) })
            add(kind, run("reports").getAsJsonObject(kind) ?: throw Refusal("Nothing to go on."))
            addProperty("guest", guest)
        }
        if (!guest) state.add(kind, scan.deepCopy())
        return scan
    }

    /** The run's plan, its days taken in turn for the [days] asked, made the day's program. */
    private fun plan(days: Int): JsonObject {
        val plan = run("plan")
        val each = plan.getAsJsonArray("days")?.takeIf { it.size() > 0 } ?: throw Refusal("Nothing to go on.")
        val program = plan.deepCopy().apply {
            addProperty("id", "plan-${++made}")
            add("days", JsonArray().apply { repeat(days) { add(each[it % each.size()].deepCopy()) } })
        }
        state.add("program", program.deepCopy())
        return program
    }

    /**
     * The [days] up to today (0: all of them): the weigh-ins, the run's earlier days with today's meals
     * summed beside them, the first weigh-in as the start, and the latest scans kept.
     */
    private fun progress(days: Int): JsonObject {
        val today = LocalDate.parse(state.get("today")?.asString ?: state.get("day")?.asString ?: throw Refusal("Nothing to go on."))
        val from = if (days > 0) today.minusDays(days - 1L) else LocalDate.MIN
        val weights = state.getAsJsonArray("weights")?.filter { !day(it.asJsonObject.get("at")).isBefore(from) }.orEmpty()
        val meals = state.getAsJsonArray("meals")?.map { it.asJsonObject }.orEmpty().filter { it.get("day")?.asString == today.toString() }
        val summed = JsonObject().apply {
            addProperty("day", today.toString())
            for (key in listOf("kcal", "protein", "carbs", "fat")) addProperty(key, meals.sumOf { it.get(key)?.asDouble ?: 0.0 })
            addProperty("meals", meals.size)
            addProperty("estimated", meals.any { it.get("source")?.asString in listOf("photo", "said") })
            state.getAsJsonObject("target")?.get("kcal")?.let { add("target", it) }
        }
        val earlier = data.fitness?.getAsJsonArray("history")?.map { it.asJsonObject }.orEmpty()
            .filter { LocalDate.parse(it.get("day").asString).let { d -> !d.isBefore(from) && d.isBefore(today) } }
        return JsonObject().apply {
            addProperty("range", days)
            add("weights", JsonArray().apply { weights.forEach { add(it.deepCopy()) } })
            add("days", JsonArray().apply { earlier.forEach { add(it.deepCopy()) }; add(summed) })
            weights.firstOrNull()?.let { add("start", it.deepCopy()) }
            add("scans", JsonArray().apply {
                for (kind in listOf("body", "face")) state.getAsJsonObject(kind)?.let { scan ->
                    add(JsonObject().apply {
                        add("id", scan.get("id"))
                        add("at", scan.get("at"))
                        addProperty("kind", kind)
                        scan.getAsJsonObject(kind)?.get("overall")?.let { add("overall", it) }
                    })
                }
            })
        }
    }

    /** The local day of a time as the day carries it: epoch seconds, or a time with its offset. */
    private fun day(at: JsonElement?): LocalDate {
        val p = at?.asJsonPrimitive ?: return LocalDate.MIN
        val instant = if (p.isNumber) Instant.ofEpochMilli((p.asDouble * 1000).toLong()) else OffsetDateTime.parse(p.asString).toInstant()
        return instant.atZone(ZoneId.systemDefault()).toLocalDate()
    }

    /** The run's grocery plan, made the day's list. */
    private fun groceries(days: Int): JsonObject {
        val list = run("grocery_plan").deepCopy().apply {
            addProperty("id", "list-${++made}")
            addProperty("at", now())
            addProperty("days", days)
        }
        state.add("groceries", list.deepCopy())
        return list
    }

    /** One line of the day's list ticked or unticked. */
    private fun check(args: JsonObject): JsonObject {
        val list = state.getAsJsonObject("groceries")
        if (list == null || list.get("id")?.asString != args.get("id")?.asString) throw Refusal("That list is gone.")
        val items = list.getAsJsonArray("items") ?: JsonArray()
        val index = args.get("index")?.asInt ?: -1
        if (index !in 0 until items.size()) throw Refusal("That line isn't on the list.")
        items[index].asJsonObject.addProperty("checked", args.get("checked")?.asBoolean == true)
        return list.deepCopy()
    }

    private companion object {
        /** `profile.set`'s wire names, and the names the day's profile carries them under. */
        val PROFILE = listOf(
            "sex" to "sex", "birth_year" to "birthYear", "height_cm" to "heightCm", "activity" to "activity",
            "goal_kg" to "goalKg", "pace_kg_week" to "paceKgWeek", "train_days" to "trainDays",
            "equipment" to "equipment", "level" to "level", "units" to "units",
        )
    }
}
