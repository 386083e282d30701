// Stand-in: the box's fitness coach, as the stand-in relay plays it (the real coach reads photos with
// a model on the box; not rebuilt). It keeps the run's fitness day (`fitness.state`), answers
// fitness.request with it, and carries out fitness.command on it, answering fitness.result and the
// day as it now stands: meal.photo logs the meal the run says the photo shows, scan.body and
// scan.face score their photos with the run's report for that kind (a friend's scan is not kept),
// photo hands back an uploaded picture, groceries makes the run's plan the day's list and
// groceries.check ticks one of its lines. A photo must be a whole upload of an image type.
package glass.relay.standin

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.util.Base64

class StandInFitness(private val data: StandInData, private val uploads: Map<String, StandInRelay.Upload>) {
    /** The day as the box keeps it: the run's, changed by every command carried out. */
    val state: JsonObject = data.fitness?.getAsJsonObject("state")?.deepCopy()
        ?: JsonObject().apply { addProperty("available", false) }

    private var made = 0

    /** What the box refuses a command for. */
    private class Refusal(message: String) : Exception(message)

    /** The frames the box answers a phone's [type] frame with; none for other frames. */
    @Synchronized
    fun answer(type: String?, id: String?, payload: JsonObject): List<Pair<String, JsonObject>> = when (type) {
        "fitness.request" -> listOf("fitness.state" to state.deepCopy())
        "fitness.command" -> listOf("fitness.result" to result(id, payload), "fitness.state" to state.deepCopy())
        else -> emptyList()
    }

    private fun result(id: String?, payload: JsonObject): JsonObject {
        val verb = payload.get("verb")?.asString.orEmpty()
        val args = payload.getAsJsonObject("args") ?: JsonObject()
        val guest = args.get("guest")?.asBoolean == true
        return JsonObject().apply {
            addProperty("re", id)
            addProperty("verb", verb)
            try {
                val done: JsonElement = when (verb) {
                    "meal.photo" -> meal(picture(args.get("attachment")?.asString))
                    "scan.body" -> scan("body", args.getAsJsonArray("photos")?.map { picture(it.asString) }.orEmpty(), guest)
                    "scan.face" -> scan("face", listOf(picture(args.get("photo")?.asString)), guest)
                    "photo" -> JsonObject().apply {
                        addProperty("data", Base64.getEncoder().encodeToString(uploads.getValue(picture(args.get("id")?.asString)).bytes()))
                    }
                    "groceries" -> groceries(args.get("days")?.asInt ?: 7)
                    "groceries.check" -> check(args)
                    else -> throw Refusal("The coach here doesn't do $verb.")
                }
                addProperty("ok", true)
                add("result", done)
            } catch (e: Refusal) {
                addProperty("ok", false)
                addProperty("error", e.message)
            }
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

    /** The meal the run says the photo shows, logged on the day and added to what was eaten. */
    private fun meal(photo: String): JsonObject {
        val meal = run("photo_meal").deepCopy().apply {
            addProperty("id", "meal-${++made}")
            addProperty("at", now())
            addProperty("day", state.get("day")?.asString)
            addProperty("source", "photo")
            addProperty("photo", photo)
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
}
