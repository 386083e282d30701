package glass.relay.bridge.fitness

import glass.relay.bridge.people.PeopleJson
import org.json.JSONObject

// One point in a scan-score series: `kind` uses the same tags ("body"/"face") as [FitnessScan.Kind]'s wire,
// `overall` is the point's overall score.
data class FitnessScanPoint(
    val id: String,
    val atMs: Long,
    val kind: FitnessScan.Kind,
    val overall: Int,
) {
    /**
     * opt returns null for a missing kind and as? String drops non-strings, so either case, like
     * any unrecognised tag, reads as Unknown instead of failing.
     */
    companion object {
        /** One point from its wire object. */
        fun read(o: JSONObject): FitnessScanPoint = FitnessScanPoint(
            id = PeopleJson.str(o, "id"),
            atMs = PeopleJson.date(o, "at"),
            kind = when (o.opt("kind") as? String) {
                "body" -> FitnessScan.Kind.Body
                "face" -> FitnessScan.Kind.Face
                else -> FitnessScan.Kind.Unknown
            },
            overall = PeopleJson.int(o, "overall", 0),
        )
    }
}
