package glass.relay.bridge.goals

/**
 * First-value onboarding for Goals, Curiosities and Habits as short, dismissible beats.
 *
 * Beat policy:
 * - Reading comes first while the first listen is still running with no proposals yet.
 *   Otherwise the Goals, Curiosities and Habits beats stand, in that order, while their
 *   kind has undecided proposals and the beat was not passed. `decided` only grows, so
 *   answered proposals never raise a beat again.
 * - Ready follows once, after the user passed or acted on a decision beat (or one still
 *   stands) and something was listened to; never when reopened.
 */
data class GrowthOnboarding(
    /** Set when the first-value beats are shown again; suppresses Reading and Ready. */
    val reopened: Boolean = false,
    /** Beats the user passed; they do not reappear. */
    val passed: Set<Beat> = emptySet(),
    /** Proposal ids already decided; they no longer count as pending. */
    val decided: Set<String> = emptySet(),
    /** Decision beats in which the user decided at least one proposal. */
    val acted: Set<Beat> = emptySet(),
) {
    enum class Beat {
        /** The first reading is still running with no proposals: say what you care about. */
        Reading,

        /** Pick a few goals from the proposals. */
        Goals,

        /** Pick the questions worth keeping from the proposed curiosities. */
        Curiosities,

        /** Choose which proposed routines to keep. */
        Habits,

        /** A listen has landed after the decision beats: dismissible info ending the first round. */
        Ready,
    }

    /** Undecided proposals of [kind], in the order the state lists them. */
    fun pending(kind: GrowthProposal.Kind, state: GrowthState): List<GrowthProposal> =
        state.proposals.filter { it.kind == kind && it.id !in decided }

    /**
     * Returns every standing beat in display order. While Reading stands it is returned alone, so
     * neither decision beats nor Ready show with it.
     */
    fun beats(state: GrowthState): List<Beat> {
        if (!reopened && state.bootstrap == GrowthBootstrap.Running && state.proposals.isEmpty() && Beat.Reading !in passed) {
            return listOf(Beat.Reading)
        }

        // Decision beats keep the order of DECISIONS. A beat drops out once passed or once every
        // proposal of its kind is decided.
        val standing = DECISIONS.mapNotNull { (beat, kind) ->
            if (beat !in passed && pending(kind, state).isNotEmpty()) beat else null
        }.toMutableList()

        // True when a decision beat still stands or was passed or acted on. A user who never met a
        // decision beat gets no Ready.
        val hadForegroundActivity = standing.isNotEmpty() || DECISIONS.any { it.first in passed || it.first in acted }
        // Ready is appended last, so beat() reaches it only after the decision beats are gone.
        // Example: passed = {Goals}, nothing pending, one listen gives [Ready].
        if (!reopened && Beat.Ready !in passed && state.listen.isNotEmpty() && hadForegroundActivity) standing += Beat.Ready

        return standing
    }

    /**
     * Null when no beat stands.
     */
    fun beat(state: GrowthState): Beat? = beats(state).firstOrNull()

    /**
     * Deciding the same proposal twice leaves both sets unchanged.
     */
    fun decide(proposal: GrowthProposal): GrowthOnboarding {
        // A kind with no entry in DECISIONS only records the id and marks no beat as acted.
        val beat = DECISIONS.firstOrNull { it.second == proposal.kind }?.first
        return copy(
            decided = decided + proposal.id,
            acted = if (beat == null) acted else acted + beat,
        )
    }

    /** Passes [beat]: it is not shown again. */
    fun pass(beat: Beat): GrowthOnboarding = copy(passed = passed + beat)

    /**
     * Commands for the Habits beat: every pending habit whose id is in [on] is kept, the
     * rest are dismissed.
     */
    fun habitCommands(on: Set<String>, state: GrowthState): List<GrowthCommand> =
        pending(GrowthProposal.Kind.Habit, state).mapNotNull { proposal ->
            if (proposal.id in on) GrowthWire.proposalKeep(proposal.id)
            else GrowthWire.proposalDismiss(proposal.id)
        }

    companion object {
        /**
         * This order is the order the decision beats are shown in.
         */
        private val DECISIONS: List<Pair<Beat, GrowthProposal.Kind>> = listOf(
            Beat.Goals to GrowthProposal.Kind.Goal,
            Beat.Curiosities to GrowthProposal.Kind.Curiosity,
            Beat.Habits to GrowthProposal.Kind.Habit,
        )
    }
}
