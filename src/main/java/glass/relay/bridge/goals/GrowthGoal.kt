package glass.relay.bridge.goals

import glass.relay.bridge.day.Unreadable
import glass.relay.bridge.day.present
import java.text.NumberFormat
import java.util.Locale
import kotlin.math.abs
import org.json.JSONObject

/**
 * A goal, and whatever the record has summed against it.
 *
 * A percent comes back as a percentage — `12`, not `0.12`.
 */
data class GrowthGoal(
    val id: String,
    val text: String,
    val horizon: Horizon,
    val status: Status,
    /** Whole percent, from 0 to 100. */
    val percent: Int?,
    /** The record's own reading; shown in preference to [percent]. */
    val latest: String?,
    val why: String? = null,
    val due: String? = null,
    val latestAt: Long? = null,
    val track: GrowthTrack? = null,
    val steps: List<GrowthStep> = emptyList(),
    val subjects: List<GrowthGoalSubject> = emptyList(),
) {
    /**
     * Empty subjects stay in [subjects] and are only left out of display.
     */
    val shownSubjects: List<GrowthGoalSubject>
        get() = subjects.filterNot { it.isEmpty }

    /** The track's own due-card count; null without a track. */
    val dueCards: Int?
        get() = track?.dueCards

    /**
     * The number as a person would read it, or null when there is nothing honest to show.
     * Prefers the record's own sentence over a count of ours.
     */
    fun value(locale: Locale = Locale.getDefault()): String? {
        latest?.let { return it }
        percent?.let { count ->
            val format = NumberFormat.getPercentInstance(locale)
            format.maximumFractionDigits = 0
            // The format expects a fraction, so 12 becomes 0.12 and prints as "12%" in an English
            // locale.
            return format.format(count / 100.0)
        }
        return null
    }

    /** Closed vocabularies normalize to `Unknown`. */
    companion object {
        fun decode(o: JSONObject): GrowthGoal {
            val percentRaw = present(o, "percent")
            // A percent that is present but not a number fails the whole goal rather than reading
            // as absent.
            val percentNumber = when (percentRaw) {
                null -> null
                is Number -> percentRaw.toDouble()
                else -> throw Unreadable("percent")
            }
            val trackObject = present(o, "track")
            val track = when (trackObject) {
                null -> null
                is JSONObject -> GrowthTrack.decode(trackObject)
                else -> throw Unreadable("track")
            }
            // The ordered steps are shared by the goal and by any subject built from its lone
            // track below.
            val steps = GrowthStep.inOrder(loopList(o, "steps") { GrowthStep.decode(it) })
            val subjects = loopList(o, "tracks") { GrowthGoalSubject.decode(it) }
            val id = growthID(o, "id")
            val text = (present(o, "text") as? String) ?: throw Unreadable("text")
            val horizon = growthWord(o, "horizon", Horizon.entries, Horizon.Unknown) { it.wire }
            val status = growthWord(o, "status", Status.entries, Status.Unknown) { it.wire }
            // NaN and infinities fail the first test and negatives the second, so they read as no
            // percent. Otherwise it rounds half up and is held to 100: 12.5 gives 13, 250 gives
            // 100.
            val count = percentNumber
                ?.takeIf { abs(it) <= Double.MAX_VALUE && it >= 0 }
                ?.let { minOf(100, Math.round(it).toInt()) }
            return GrowthGoal(
                id = id,
                text = text,
                horizon = horizon,
                status = status,
                percent = count,
                latest = loopText(o, "latest"),
                why = loopText(o, "why"),
                due = loopText(o, "due"),
                latestAt = growthTime(o, "latest_at"),
                track = track,
                // Without listed subjects, the single track stands in as the only subject.
                subjects = subjects.ifEmpty {
                    if (track != null) listOf(GrowthGoalSubject(track, steps)) else emptyList()
                },
                steps = steps,
            )
        }
    }

    /**
     * [rank] orders horizons from long to near, with Unknown after every known horizon.
     */
    enum class Horizon(val wire: String, val rank: Int) {
        Long("long", 0),
        Current("current", 1),
        Near("near", 2),
        Unknown("unknown", 3),
    }

    enum class Status(val wire: String) {
        Active("active"),
        Paused("paused"),
        Proposed("proposed"),
        Unknown("unknown"),
    }
}
