package glass.relay.bridge.fitness

import glass.relay.bridge.people.PeopleJson
import glass.relay.bridge.people.Unreadable
import org.json.JSONObject

// One fitness scan: a body report, a face report, or both, together with the photos it was graded from.
// Either report may be null when the wire object doesn't carry it.
data class FitnessScan(
    val id: String,
    val atMs: Long,
    val kind: Kind,
    val photos: List<String>,
    /** The grader model tag, null when the server didn't name one. */
    val model: String?,
    val body: FitnessBodyReport?,
    val face: FitnessFaceReport?,
    /** A guest scan; false unless the wire object says otherwise. */
    val guest: Boolean = false,
) {
    enum class Kind(val wire: String) { Body("body"), Face("face"), Unknown("unknown") }

    companion object {
        /** One fitness scan from its wire object. */
        fun read(o: JSONObject): FitnessScan {
            val id = PeopleJson.str(o, "id")
            val atMs = PeopleJson.date(o, "at")
            // Any tag besides "body" and "face" becomes Unknown instead of failing the read.
            val kind = when (FJ.word(o, "kind")) {
                "body" -> Kind.Body
                "face" -> Kind.Face
                else -> Kind.Unknown
            }
            // A non-string entry throws Unreadable, so one bad photo fails the whole scan instead
            // of being skipped.
            val photos = PeopleJson.list(o, "photos") { (it as? String) ?: throw Unreadable() }
            val model = PeopleJson.strOpt(o, "model")
            // optJSONObject yields null for a missing or non-object value, so a malformed report
            // reads as absent rather than failing.
            val body = o.optJSONObject("body")?.let { FitnessBodyReport.read(it) }
            val face = o.optJSONObject("face")?.let { FitnessFaceReport.read(it) }
            return FitnessScan(
                id = id, atMs = atMs, kind = kind, photos = photos, model = model,
                body = body, face = face,
                guest = PeopleJson.bool(o, "guest", false),
            )
        }

        /** The scans newest-first, leaving out the one whose id is [excluding]. */
        fun history(all: List<FitnessScan>, excluding: String?): List<FitnessScan> =
            all.filter { it.id != excluding }.sortedByDescending { it.atMs }
    }
}
