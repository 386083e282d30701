package glass.relay.bridge.fitness

import glass.relay.bridge.people.PeopleJson
import glass.relay.bridge.people.Unreadable
import java.util.Locale
import org.json.JSONObject

/**
 * The fitness snapshot the bridge served: `{available:false, day, today}` when
 * unavailable, the full `{available:true, …}` state otherwise.
 */
data class FitnessState(
    val available: Boolean,
    val day: String,
    val today: String,
    val profile: FitnessProfile? = null,
    val missing: List<String> = emptyList(),
    val target: FitnessTarget? = null,
    val eaten: FitnessMacros = FitnessMacros(),
    val left: FitnessMacros? = null,
    val meals: List<FitnessMeal> = emptyList(),
    val weights: List<FitnessWeight> = emptyList(),
    val trendKgWeek: Double? = null,
    val program: FitnessProgram? = null,
    val sets: List<FitnessSet> = emptyList(),
    val activities: List<FitnessActivity> = emptyList(),
    val tutorials: Map<String, FitnessTutorial> = emptyMap(),
    val body: FitnessScan? = null,
    val face: FitnessScan? = null,
    val can: FitnessCan = FitnessCan(),
    val strava: StravaLink = StravaLink.Off,
    val groceries: FitnessGroceryList? = null,
    val week: List<FitnessDaySummary> = emptyList(),
    val streak: Int = 0,
) {
    /** The unit system to display in, resolved from the profile's setting and [locale]. */
    fun units(locale: Locale = Locale.getDefault()): FitnessUnits =
        FitnessUnits.resolve(profile?.units, locale)

    /** Formatting bound to [units]. */
    fun format(locale: Locale = Locale.getDefault()) = FitnessFormat(units(locale), locale)

    /** The last weigh-in in [weights]. */
    val latestWeight: FitnessWeight? get() = weights.lastOrNull()

    /** True when any meal is only an estimate. */
    val hasEstimate: Boolean get() = meals.any { it.isEstimate }

    /** Progress of one macro against the target's value, if there is a target. */
    fun progress(macro: FitnessMacro): MacroProgress =
        MacroProgress(macro, eaten.get(macro), target?.macros?.get(macro))

    /** Calories left (or over) against the target; a dash when there is no target. */
    fun headline(locale: Locale = Locale.getDefault()): CaloriesHeadline {
        // With no target there is nothing to subtract from, so a dash is shown and the estimate
        // and over flags stay false.
        val target = this.target
            ?: return CaloriesHeadline("\u2014", CaloriesHeadline.Word.NoTarget, false, false)
        // A served "left" value takes priority over the locally derived figure. For example, with
        // no "left", a target of 2000 and 2150.4 eaten gives -150.4, which rounds to -150 and
        // shows as "150" over.
        val kcal = Math.round(left?.kcal ?: (target.kcal - eaten.kcal)).toInt()
        // Exactly zero counts as Left, not Over.
        val over = kcal < 0
        return CaloriesHeadline(
            FitnessFormat.whole(Math.abs(kcal).toDouble(), locale),
            if (over) CaloriesHeadline.Word.Over else CaloriesHeadline.Word.Left,
            hasEstimate,
            over,
        )
    }

    /** What is still needed before a target can be computed, or null. */
    val targetNeed: TargetNeed?
        get() {
            // A need is reported only for an available state without a target. Missing profile
            // fields win over a missing weigh-in, so the profile prompt comes first.
            if (available && target == null) {
                if (missing.isNotEmpty()) return TargetNeed.Profile(missing)
                if (weights.isEmpty()) return TargetNeed.WeighIn
            }
            return null
        }

    /** Sets ordered by time and grouped by exercise, in first-seen order. */
    val setsByExercise: List<FitnessSetGroup>
        get() = sets.sortedBy { it.atMs }
            .groupBy { it.exercise }
            .map { (exercise, group) ->
                FitnessSetGroup(exercise, group.firstOrNull()?.name ?: exercise, group)
            }

    /** Wire action strings, plus the payload decoder. */
    companion object {
        /**
         * These action strings travel on the wire, so both ends must use identical values.
         */
        const val STATE = "fitness.state"
        const val COMMAND = "fitness.command"
        const val REQUEST = "fitness.request"
        const val RESULT = "fitness.result"

        /** Whether a state for [landed] answers a request for [asked]; an empty [asked] takes any day. */
        fun accepts(landed: String, asked: String): Boolean =
            asked.isEmpty() || landed == asked

        /**
         * Strict decode. A field with the wrong type, or an object key holding
         * something other than an object or null, fails the read.
         */
        fun decode(payload: Any?): FitnessState? = PeopleJson.read {
            val o = PeopleJson.obj(payload)
            // An absent or non-boolean "available" fails the read. It is never taken as false.
            val available = o.opt("available") as? Boolean ?: throw Unreadable()
            // The unavailable shape is read leniently. Its days fall back through strOr instead of
            // failing like the strict str reads below.
            if (!available) {
                // Unavailable: only the days, everything else at its default.
                return@read FitnessState(false, PeopleJson.strOr(o, "day"), PeopleJson.strOr(o, "today"))
            }
            // Absent or null object fields decode to null, except tutorials (empty map) and can
            // (default FitnessCan()).
            FitnessState(
                available = true,
                day = PeopleJson.str(o, "day"),
                today = PeopleJson.str(o, "today"),
                profile = o.optJSONObject("profile")?.let { FitnessProfile.read(it) }
                    ?: nonObject(o, "profile"),
                missing = PeopleJson.list(o, "missing") { e -> e as? String ?: throw Unreadable() },
                target = o.optJSONObject("target")?.let { FitnessTarget.read(it) }
                    ?: nonObject(o, "target"),
                eaten = FitnessMacros.read(PeopleJson.obj(o.opt("eaten"))),
                left = o.optJSONObject("left")?.let { FitnessMacros.read(it) }
                    ?: nonObject(o, "left"),
                meals = PeopleJson.list(o, "meals") { FitnessMeal.read(PeopleJson.obj(it)) },
                weights = PeopleJson.list(o, "weights") { FitnessWeight.read(PeopleJson.obj(it)) },
                trendKgWeek = FJ.doubleOpt(o, "trendKgWeek"),
                program = o.optJSONObject("program")?.let { FitnessProgram.read(it) }
                    ?: nonObject(o, "program"),
                sets = PeopleJson.list(o, "sets") { FitnessSet.read(PeopleJson.obj(it)) },
                activities = PeopleJson.list(o, "activities") { FitnessActivity.read(PeopleJson.obj(it)) },
                tutorials = o.optJSONObject("tutorials")?.let { t ->
                    t.keys().asSequence().associateTo(linkedMapOf()) {
                        // Every tutorial value must decode as an object. Entries go into a linked
                        // map, keeping the order in which keys() yields them.
                        it to FitnessTutorial.read(PeopleJson.obj(t.get(it)))
                    }
                } ?: run { nonObject<Map<String, FitnessTutorial>>(o, "tutorials") ?: emptyMap() },
                body = o.optJSONObject("body")?.let { FitnessScan.read(it) }
                    ?: nonObject(o, "body"),
                face = o.optJSONObject("face")?.let { FitnessScan.read(it) }
                    ?: nonObject(o, "face"),
                can = o.optJSONObject("can")?.let { FitnessCan.read(it) }
                    ?: nonObject(o, "can") ?: FitnessCan(),
                strava = StravaLink.of(PeopleJson.strOpt(o, "strava")),
                groceries = o.optJSONObject("groceries")?.let { FitnessGroceryList.read(it) }
                    ?: nonObject(o, "groceries"),
                week = PeopleJson.list(o, "week") { FitnessDaySummary.read(PeopleJson.obj(it)) },
                streak = PeopleJson.int(o, "streak", 0),
            )
        }

        /// An object key that holds neither an object nor null is unreadable;
        /// an absent or null one gives `null`.
        private fun <T> nonObject(o: JSONObject, key: String): T? {
            // Callers reach this only after optJSONObject returned null. A key that is present and
            // not JSON null therefore holds a non-object, and the whole decode fails instead of
            // quietly dropping the field.
            if (!o.has(key) || o.isNull(key)) return null
            throw Unreadable()
        }
    }
}
