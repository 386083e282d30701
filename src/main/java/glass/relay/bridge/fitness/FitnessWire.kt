package glass.relay.bridge.fitness

import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds the fitness request and command payloads. No `android.*` dependencies.
 */
object FitnessWire {
    /**
     * Checks only the shape, four digits, dash, two digits, dash, two digits, so a month or day
     * that does not exist still passes.
     */
    private val wireDate = Regex("^\\d{4}-\\d{2}-\\d{2}$")

    // No day sends an empty request; a day is passed through only if it looks like yyyy-MM-dd, otherwise null.
    fun request(day: String? = null): JSONObject? {
        if (day.isNullOrEmpty()) return JSONObject()
        if (!wireDate.matches(day)) return null
        return JSONObject().put("day", day)
    }

    // A command line is `{verb, args?}`. Args are only attached when present.
    fun command(verb: FitnessVerb, args: JSONObject = JSONObject()): JSONObject =
        JSONObject().put("verb", verb.wire).apply { if (args.length() > 0) put("args", args) }

    /**
     * Math.round gives a Long that is divided back as Double, e.g. round(72.456, 2) = 7246 / 100.0
     * = 72.46.
     */
    fun round(value: Double, places: Int): Double {
        val p = Math.pow(10.0, places.toDouble())
        return Math.round(value * p) / p
    }

    /**
     * The kg value is not range-checked here, so zero or negative values pass; the format overload
     * filters them.
     */
    fun weightAdd(kg: Double): FitnessCommand =
        FitnessCommand(FitnessVerb.WeightAdd, JSONObject().put("kg", round(kg, 2)).put("source", "typed"))

    /**
     * The check runs before conversion, and NaN fails it, so NaN also yields null.
     */
    fun weightAdd(value: Double, format: FitnessFormat): FitnessCommand? =
        if (value > 0.0) weightAdd(format.kg(value)) else null

    // Only an att_ attachment id is sent; the spoken line rides along when it has text.
    fun mealPhoto(attachment: String, said: String? = null): FitnessCommand? {
        if (!attachment.startsWith("att_")) return null
        val args = JSONObject().put("attachment", attachment).apply { trimmed(said)?.let { put("said", it) } }
        return FitnessCommand(FitnessVerb.MealPhoto, args)
    }

    // No attachment; the spoken line rides along only when it has text.
    fun mealLook(said: String? = null): FitnessCommand =
        FitnessCommand(FitnessVerb.MealLook, JSONObject().apply { trimmed(said)?.let { put("said", it) } })

    /**
     * Blank or whitespace-only text refuses the command; sent text is trimmed.
     */
    fun mealText(said: String): FitnessCommand? =
        trimmed(said)?.let { FitnessCommand(FitnessVerb.MealText, JSONObject().put("said", it)) }

    // Rescales an already logged meal by the given factor.
    fun mealFix(id: String, scale: MealScale): FitnessCommand =
        FitnessCommand(FitnessVerb.MealFix, JSONObject().put("id", id).put("scale", scale.factor))

    fun remove(verb: FitnessVerb, id: String): FitnessCommand =
        FitnessCommand(verb, JSONObject().put("id", id))

    // The weight is converted to kg and rounded to two places; sets are only sent when more than one.
    fun setAdd(exercise: String, reps: Int, sets: Int = 1, weight: Double?, format: FitnessFormat): FitnessCommand? {
        if (exercise.isEmpty() || reps <= 0 || sets <= 0) return null
        val args = JSONObject().put("exercise", exercise).put("reps", reps)
        if (sets > 1) args.put("sets", sets)
        if (weight != null && weight > 0.0) args.put("kg", round(format.kg(weight), 2))
        return FitnessCommand(FitnessVerb.SetAdd, args)
    }

    // Days are clamped to 1..7; the equipment note is only sent when one was given.
    fun planMake(days: Int, equipment: String?): FitnessCommand {
        // For example, 10 becomes 7 and 0 becomes 1.
        val args = JSONObject().put("days", days.coerceIn(1, 7))
        // Only null is omitted; an empty or blank string is still sent untrimmed, unlike note and
        // said.
        equipment?.let { args.put("equipment", it) }
        return FitnessCommand(FitnessVerb.PlanMake, args)
    }

    fun tutorial(exercise: String): FitnessCommand =
        FitnessCommand(FitnessVerb.Tutorial, JSONObject().put("exercise", exercise))

    // The front and optional back photo go in one command; any id that is not an att_ attachment id refuses the whole command.
    fun scanBody(front: String, back: String?, guest: Boolean = false): FitnessCommand? {
        // A null back is dropped, so the array holds front then back, or front alone.
        val photos = listOfNotNull(front, back)
        if (photos.any { !it.startsWith("att_") }) return null
        return FitnessCommand(
            FitnessVerb.ScanBody,
            JSONObject().put("photos", JSONArray(photos))
                // Sent only when true.
                .apply { if (guest) put("guest", true) },
        )
    }

    // Only an att_ photo id is sent; guest is only sent when true.
    fun scanFace(photo: String, guest: Boolean = false): FitnessCommand? {
        if (!photo.startsWith("att_")) return null
        return FitnessCommand(FitnessVerb.ScanFace, JSONObject().put("photo", photo).apply { if (guest) put("guest", true) })
    }

    // Unknown kinds are refused; the limit is clamped to 1..50.
    fun scans(kind: FitnessScan.Kind, limit: Int = 20): FitnessCommand? {
        if (kind == FitnessScan.Kind.Unknown) return null
        // For example, 0 becomes 1 and 100 becomes 50.
        return FitnessCommand(FitnessVerb.Scans, JSONObject().put("kind", kind.wire).put("limit", limit.coerceIn(1, 50)))
    }

    // Only an att_ attachment id is accepted.
    fun photo(id: String): FitnessCommand? =
        if (id.startsWith("att_")) FitnessCommand(FitnessVerb.Photo, JSONObject().put("id", id)) else null

    // Days default to a week and are clamped to 1..14; the note is only sent when it has text.
    fun groceries(days: Int = 7, note: String? = null): FitnessCommand =
        FitnessCommand(
            FitnessVerb.Groceries,
            JSONObject().put("days", days.coerceIn(1, 14)).apply { trimmed(note)?.let { put("note", it) } },
        )

    // Ticks one line of a grocery list by its index; an empty list id or a negative index is refused.
    fun groceriesCheck(list: String, index: Int, checked: Boolean): FitnessCommand? {
        // The index is not checked against the list length here.
        if (list.isEmpty() || index < 0) return null
        return FitnessCommand(FitnessVerb.GroceriesCheck, JSONObject().put("id", list).put("index", index).put("checked", checked))
    }

    /**
     * Whitespace-only or null text becomes null, so callers omit the key instead of sending a
     * blank string.
     */
    private fun trimmed(s: String?): String? = s?.trim()?.takeIf { it.isNotEmpty() }
}
