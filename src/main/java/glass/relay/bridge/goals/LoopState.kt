package glass.relay.bridge.goals

import glass.relay.bridge.day.Unreadable
import glass.relay.bridge.day.present
import org.json.JSONArray
import org.json.JSONObject

/**
 * The Loop goal's state as carried by "loop.state".
 *
 * [available]/[enabled]/[today] are the whole state while the goal is not
 * available. While it is, [day] is today's entry, dated [today], and
 * [yesterday] is the preceding day or `null` when the payload carries none.
 */
data class LoopState(
    val available: Boolean,
    val enabled: Boolean,
    val today: String,
    val scores: LoopScores?,
    /**
     * Set when a refused read left nothing trustworthy held, so neither
     * "no loop here" nor a dated answer can be claimed.
     */
    val readFailed: Boolean = false,
    /** The check-in date as normalised by [LoopDate]; null while the goal is unavailable. */
    val checkinDate: String? = null,
    /** Today's entry, dated [today]. */
    val day: LoopDay? = null,
    /** The preceding day, or null when the field is absent. */
    val yesterday: LoopDay? = null,
    val recent: List<LoopDay> = emptyList(),
    val review: LoopReview? = null,
    val experiments: List<LoopExperimentRef> = emptyList(),
    val experimentCards: List<LoopExperiment> = emptyList(),
    val unreadExperiments: Int = 0,
    val card: LoopCard? = null,
    /** The teardown run, or null when the field is absent or malformed. */
    val teardown: LoopTeardownRun? = null,
    val floors: List<LoopFloor> = emptyList(),
    /** The routines tally, or null when the field is absent. */
    val routines: LoopRoutines? = null,
    /** Routines heard, or null when the field is absent or not an array. */
    val heard: List<LoopHeard>? = null,
    val unreadHeard: Int = 0,
    /** Coaching notes, or null when the field is absent or not an array. */
    val coaching: List<LoopCoachingNote>? = null,
    val unreadCoaching: Int = 0,
    /** The deletion set, or null when the field is absent or malformed. */
    val deletions: LoopDeletions? = null,
) {
    companion object {
        const val REQUEST = "loop.request"
        const val STATE = "loop.state"
        const val RESULT = "loop.result"
        const val COMMAND = "loop.command"

        fun request(): JSONObject = JSONObject()

        fun enable(on: Boolean): JSONObject =
            JSONObject().put("verb", "enable").put("args", JSONObject().put("on", on))

        /**
         * Decode a "loop.state" payload, or null when it is unreadable.
         * Nested decoders throw [Unreadable]; optional sections that fail to
         * decode are dropped while the rest of the state still decodes.
         */
        fun decode(payload: Any?): LoopState? = try {
            val obj = payload as? JSONObject ?: throw Unreadable("payload")
            // A missing or non-Boolean "available" makes the whole payload unreadable; nothing
            // else is decided before this.
            val available = obj.present("available") as? Boolean ?: throw Unreadable("available")
            if (!available) {
                // An unavailable goal keeps only "today", defaulting to an empty string, and
                // ignores every other field in the payload.
                LoopState(
                    available = false,
                    enabled = false,
                    today = obj.present("today") as? String ?: "",
                    scores = null,
                )
            } else {
                val enabled = obj.present("enabled") as? Boolean ?: throw Unreadable("enabled")
                // While available, today must be a non-empty date.
                val today = (obj.present("today") as? String)?.takeIf { it.isNotEmpty() }
                    ?: throw Unreadable("today")
                // "day" is required while available, and it is dated with the already validated
                // today.
                val day = LoopDay.decode(obj.present("day") as? JSONObject ?: throw Unreadable("day"))
                    .dated(today)
                // A present "yesterday" that is not an object fails the whole decode, unlike
                // scores or review, which just become null.
                val yesterday = when (val raw = obj.present("yesterday")) {
                    null -> null
                    is JSONObject -> LoopDay.decode(raw)
                    else -> throw Unreadable("yesterday")
                }
                val recent = loopList(obj, "recent", LoopDay::decode)
                val checkinDate = LoopDate.normalised(obj.present("checkin_date") as? String)
                // A "scores" that is not an object reads as absent, and one that fails to decode
                // is dropped the same way.
                val scoresJson = obj.present("scores") as? JSONObject
                val scores = try {
                    scoresJson?.let(LoopScores::decode)
                } catch (_: Exception) {
                    null
                }
                val reviewJson = obj.present("review") as? JSONObject
                val review = try {
                    reviewJson?.let(LoopReview::decode)
                } catch (_: Exception) {
                    null
                }
                val cardJson = obj.present("card") as? JSONObject
                val card = try {
                    cardJson?.let(LoopCard::decode)
                } catch (_: Exception) {
                    null
                }
                val teardownJson = obj.present("teardown") as? JSONObject
                val teardown = try {
                    teardownJson?.let(LoopTeardownRun::decode)
                } catch (_: Exception) {
                    null
                }
                // "experiments" is read twice: once here for the cards and unread count, and again
                // for the refs when the state is built.
                val exp = LoopExperiment.read(obj.present("experiments"))
                val floors = loopList(obj, "floors", LoopFloor::decode)
                val routines = when (val raw = obj.present("routines")) {
                    null -> null
                    is JSONObject -> LoopRoutines.decode(raw)
                    else -> throw Unreadable("routines")
                }
                // When "heard" is not an array, both the list and its unread count fall back, to
                // null and 0.
                val heard = (obj.present("heard") as? JSONArray)?.let { readEach(it, LoopHeard::decode) }
                val coaching = (obj.present("coaching") as? JSONArray)?.let { readEach(it, LoopCoachingNote::decode) }
                val deletions = (obj.present("deletions") as? JSONObject)?.let {
                    // A malformed deletion set is dropped, not the whole state.
                    runCatching { LoopDeletions.decode(it) }.getOrNull()
                }

                LoopState(
                    available = true,
                    enabled = enabled,
                    today = today,
                    scores = scores,
                    checkinDate = checkinDate,
                    day = day,
                    yesterday = yesterday,
                    recent = recent,
                    review = review,
                    experiments = LoopExperimentRef.list(obj.present("experiments")),
                    experimentCards = exp.first,
                    unreadExperiments = exp.second,
                    card = card,
                    teardown = teardown,
                    floors = floors,
                    routines = routines,
                    heard = heard?.first, unreadHeard = heard?.second ?: 0,
                    coaching = coaching?.first, unreadCoaching = coaching?.second ?: 0,
                    deletions = deletions,
                )
            }
        } catch (_: Exception) {
            // Any throw from a required field or a nested decoder not caught above lands here and
            // discards the whole state.
            null
        }

        /**
         * What to show when a loop request was refused with [code]. Returns
         * null when [holding] is a good read that should stay on display.
         */
        fun refused(code: String, holding: LoopState? = null): LoopState? = when {
            // An unknown type means no loop here: show that, not a failed read.
            code == "unknown_type" -> LoopState(false, false, "", null)
            // A good read already on display outlives a refusal. Without one, or when the held
            // state is itself a failed read, the result is marked readFailed.
            holding != null && !holding.readFailed -> null
            else -> LoopState(false, false, "", null, readFailed = true)
        }
    }
}
