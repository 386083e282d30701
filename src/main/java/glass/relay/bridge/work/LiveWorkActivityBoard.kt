package glass.relay.bridge.work

/**
 * Decides when the live-work activity starts, updates and ends.
 * Kept pure: the caller owns the activity handle and acts on the
 * returned effects.
 */
class LiveWorkActivityBoard {
    /** What the caller should do with the activity. */
    sealed class Effect {
        data class Start(val state: WorkActivityState) : Effect()
        data class Update(val state: WorkActivityState) : Effect()
        data object End : Effect()
    }

    /** Whether an activity this board owns is up. */
    var running: Boolean = false
        private set
    /** What the activity last showed; also the dedup key. */
    var shown: WorkActivityState? = null
        private set
    /**
     * Time of the first quiet apply while running; null while busy or not running.
     */
    var quietSince: Long? = null
        private set

    /** Take over an activity that is already up and keep it in step. */
    fun adopt(state: WorkActivityState) {
        // quietSince is left as it was, so an earlier quiet stretch still counts.
        running = true
        shown = state
    }

    /** The activity is already gone: forget it without emitting any effect. */
    fun ended() {
        running = false
        shown = null
        quietSince = null
    }

    /** Start, update or end the activity. [foreground] gates only the
     *  *opening* of the activity, not its life. The activity ends once
     *  it has been quiet for [END_AFTER_MS] and the state kind is "none". */
    fun apply(state: WorkActivityState?, openJobs: Int, foreground: Boolean, now: Long): List<Effect> {
        // A null state changes nothing, not even the quiet clock.
        if (state == null) return emptyList()
        val busy = openJobs > 0 || state.waiting > 0 || state.working > 0
        // Any busy sign resets the quiet clock; it only starts while running, at the first quiet
        // apply.
        if (busy) quietSince = null
        else if (running && quietSince == null) quietSince = now

        if (!running) {
            // Work starting is enough; work ending is never a reason to
            // put an island up.
            if (!busy || !foreground) return emptyList()
            running = true
            shown = state
            return listOf(Effect.Start(state))
        }

        val quiet = quietSince
        // Ends only after 900,000 ms (15 minutes) of quiet with kind "none"; a busy apply in
        // between restarts the clock.
        if (!busy && state.kind == "none" && quiet != null && now - quiet >= END_AFTER_MS) {
            running = false
            shown = null
            quietSince = null
            return listOf(Effect.End)
        }

        // Skip a state identical to the one already shown.
        if (state == shown) return emptyList()
        shown = state
        return listOf(Effect.Update(state))
    }

    companion object {
        /** How long the board must stay quiet before the activity ends. */
        const val END_AFTER_MS = 900_000L

        /** The live-job rule — waiting, ready or working. */
        fun openJobs(work: WorkBoardState): Int = work.jobs.values.count {
            it.section == "waiting" || it.section == "ready" || it.section == "working"
        }
    }
}
