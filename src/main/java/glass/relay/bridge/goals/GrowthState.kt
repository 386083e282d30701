package glass.relay.bridge.goals

import glass.relay.bridge.day.Unreadable
import glass.relay.bridge.day.present
import org.json.JSONObject

data class GrowthState(
    val available: Boolean,
    val goals: List<GrowthGoal>,
    val today: String = "",
    val curiosities: List<GrowthTrack> = emptyList(),
    val past: Int = 0,
    val practice: GrowthPracticeCount = GrowthPracticeCount(),
    val listen: List<GrowthItem> = emptyList(),
    val journal: GrowthJournalSummary = GrowthJournalSummary(),
    val habits: List<GrowthHabit> = emptyList(),
    // null unless the snapshot reports a bootstrap arc.
    val bootstrap: GrowthBootstrap? = null,
    // goal proposals awaiting approval.
    val proposals: List<GrowthProposal> = emptyList(),
) {
    /** True while the snapshot reports a bootstrap arc. */
    val bootstrapping: Boolean get() = bootstrap != null

    /** Nothing to show in any section. */
    val isEmpty: Boolean
        get() = homeGoals.isEmpty() && curiosities.isEmpty() && past == 0 &&
            listen.isEmpty() && journal.count == 0 && habits.isEmpty() && proposals.isEmpty()

    /** The home block's goals: while bootstrapping, proposed goals are left out.
     * Sorted by horizon rank, then by original order. */
    val homeGoals: List<GrowthGoal>
        get() {
            // Outside bootstrap, proposed goals stay in the home block.
            val live = if (bootstrap != null) goals.filter { it.status != GrowthGoal.Status.Proposed } else goals
            // The index breaks ties, so goals with ranks [2, 1, 2] come out as the second, first,
            // then third.
            return live.withIndex().sortedWith(
                compareBy<IndexedValue<GrowthGoal>>({ (_, goal) -> goal.horizon.rank }, { it.index }),
            ).map { it.value }
        }

    /** Anything for the goal group: home goals, curiosities, past goals or
     * proposals. */
    val hasGoalGroup: Boolean
        get() = homeGoals.isNotEmpty() || curiosities.isNotEmpty() || past > 0 || proposals.isNotEmpty()

    /** At least one confirmed goal (active or paused). */
    val hasConfirmedGoal: Boolean
        get() = goals.any { it.status == GrowthGoal.Status.Active || it.status == GrowthGoal.Status.Paused }

    /** The first-start surface is on screen: a bootstrap arc is running, or
     * proposals are waiting, and no goal is confirmed yet. */
    val showsOnboarding: Boolean
        get() = bootstrap != null && !hasConfirmedGoal &&
            (bootstrap == GrowthBootstrap.Running || proposals.isNotEmpty())

    /** The arc is done and nothing at all turned up. */
    val foundNothing: Boolean get() = bootstrap == GrowthBootstrap.Done && isEmpty

    /** Number of listen items, when there are any. */
    val listenReady: Int? get() = if (listen.size > 0) listen.size else null

    /** Journal recency, when there are runs. */
    fun journalDay(): GrowthDay.Said? {
        if (journal.count <= 0) return null
        // Null when the journal has no latest entry, even if count is positive.
        return GrowthDay.latest(journal.latest?.date ?: return null, today)
    }

    /** Done-this-week across habits; the weekly total is null unless every habit
     * carries one. Null when there are no habits. */
    fun habitsCount(): GrowthHabit.Count? {
        if (habits.isEmpty()) return null
        val done = habits.sumOf { it.doneThisWeek }
        val counts = habits.mapNotNull { it.perWeek }
        // Habits with perWeek 3 and 4 give a total of 7; if either lacks perWeek, the total is
        // null while done still sums.
        return GrowthHabit.Count(done, if (counts.size == habits.size) counts.sum() else null)
    }

    /**
     * With duplicate ids, the first in list order wins.
     */
    fun goal(id: String): GrowthGoal? = goals.firstOrNull { it.id == id }

    fun curiosity(id: String): GrowthTrack? = curiosities.firstOrNull { it.id == id }

    /**
     * Searches subjects across all goals in goal order; the first id match wins.
     */
    fun subject(trackID: String): GrowthGoalSubject? =
        goals.flatMap { it.subjects }.firstOrNull { it.id == trackID }

    fun listening(goal: GrowthGoal): List<GrowthItem> {
        val paths = (goal.subjects.map { it.track.id } + listOfNotNull(goal.track?.id)).toSet()
        // An item matches by goal id, or by any subject track or the goal's own track.
        return listen.filter { (it.goalID != null && it.goalID == goal.id) || it.trackID in paths }
    }

    /**
     * Items without a track id never match.
     */
    fun listening(track: GrowthTrack): List<GrowthItem> =
        listen.filter { it.trackID != null && it.trackID == track.id }

    companion object {
        const val STATE = "growth.state"
        const val REQUEST = "growth.request"
        const val RESULT = "growth.result"
        const val COMMAND = "growth.command"

        /**
         * Any exception while reading, including an unreadable field deep inside a list, makes the
         * whole snapshot null, not a partial state.
         */
        fun decode(payload: Any?): GrowthState? {
            return try {
                val o = payload as? JSONObject ?: throw Unreadable("payload")
                // A missing or non-boolean "available" fails the decode.
                val available = present(o, "available") as? Boolean ?: throw Unreadable("available")
                // An unavailable snapshot keeps only today, and tolerates its absence with an
                // empty string.
                if (!available) {
                    return GrowthState(available = false, goals = emptyList(), today = present(o, "today") as? String ?: "")
                }
                GrowthState(
                    available = true,
                    goals = loopList(o, "goals", GrowthGoal::decode),
                    today = present(o, "today") as? String ?: throw Unreadable("today"),
                    curiosities = loopList(o, "curiosities") { item ->
                        GrowthTrack.decode(present(item, "track") as? JSONObject ?: throw Unreadable("track"))
                    },
                    past = growthCount(o, "past"),
                    practice = (present(o, "practice") as? JSONObject)?.let(GrowthPracticeCount::decode)
                        ?: if (present(o, "practice") != null) throw Unreadable("practice")
                        else GrowthPracticeCount(),
                    listen = loopList(o, "listen", GrowthItem::decode),
                    journal = (present(o, "journal") as? JSONObject)?.let(GrowthJournalSummary::decode)
                        ?: if (present(o, "journal") != null) throw Unreadable("journal")
                        else GrowthJournalSummary(),
                    habits = loopList(o, "habits", GrowthHabit::decode),
                    // an unrecognised wire value falls back to Unknown; a missing
                    // key means no arc.
                    bootstrap = if (o.has("bootstrap")) {
                        growthWord(o, "bootstrap", GrowthBootstrap.entries, GrowthBootstrap.Unknown) { it.wire }
                    } else {
                        null
                    },
                    proposals = loopList(o, "proposals", GrowthProposal::decode),
                )
            } catch (_: Exception) {
                null
            }
        }

        fun request(): JSONObject = JSONObject()
    }
}
