/*
 * Parses one fitness activity from a JSON object and formats its calorie line. read maps the
 * source word to an enum and pulls the other fields through the PeopleJson and FJ helpers, where a
 * numeric key holding a value of the wrong type throws Unreadable. kcalLine then turns kcal into
 * display text.
 */
package glass.relay.bridge.fitness

import glass.relay.bridge.people.PeopleJson
import java.util.Locale
import org.json.JSONObject

/** One fitness activity as read off the wire. */
data class FitnessActivity(
    val id: String,
    val source: Source,
    val external: String,
    val atMs: Long,
    val day: String,
    val kind: String,
    val name: String?,
    val seconds: Int?,
    val meters: Double?,
    val kcal: Double?,
) {
    enum class Source { Strava, Health, Unknown }

    /** “≈ 430 kcal”, or null when there is no positive kcal number. */
    fun kcalLine(locale: Locale = Locale.getDefault()): String? {
        val k = kcal ?: return null
        // Written as a negated comparison so that zero, negatives and NaN all return null, since
        // any comparison with NaN is false.
        if (!(k > 0.0)) return null
        return "≈ ${FitnessFormat.whole(k, locale)} kcal"
    }

    companion object {
        fun read(o: JSONObject): FitnessActivity {
            // An unrecognised source reads as Unknown rather than throwing.
            val source = when (FJ.word(o, "source")) {
                "strava" -> Source.Strava
                "health" -> Source.Health
                else -> Source.Unknown
            }
            // seconds must be a whole number: FJ.intOpt throws Unreadable for 12.5 rather than
            // truncating it to 12.
            return FitnessActivity(
                id = PeopleJson.str(o, "id"), source = source,
                external = PeopleJson.strOr(o, "external"), atMs = PeopleJson.date(o, "at"),
                day = PeopleJson.strOr(o, "day"), kind = PeopleJson.strOr(o, "kind"),
                name = PeopleJson.strNonEmpty(o, "name"),
                seconds = FJ.intOpt(o, "seconds"),
                meters = FJ.doubleOpt(o, "meters"),
                kcal = FJ.doubleOpt(o, "kcal"))
        }
    }
}
