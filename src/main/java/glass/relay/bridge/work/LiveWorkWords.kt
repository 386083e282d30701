package glass.relay.bridge.work

/**
 * The shape of the live-work state as the activity presents it.
 */
object LiveWorkWords {
    /** Waiting and working counts, or null when neither has anything to say. */
    fun counts(state: WorkActivityState): Pair<Int, Int>? =
        if (state.waiting > 0 || state.working > 0) state.waiting to state.working else null

    /** A non-empty proposal of kind `proposal` can be sent. */
    fun offersSend(state: WorkActivityState): Boolean =
        state.kind == "proposal" && state.proposal.isNotEmpty()

    /** Where a tap goes: the proposal if one can be sent, else the job,
     *  else nowhere. */
    fun opens(state: WorkActivityState): WorkRoute? = when {
        // A sendable proposal wins over the job, even when a job id is also set.
        offersSend(state) -> WorkRoute.Proposal(state.proposal)
        // An empty job id means there is no route.
        state.job.isNotEmpty() -> WorkRoute.Job(state.job)
        else -> null
    }
}
