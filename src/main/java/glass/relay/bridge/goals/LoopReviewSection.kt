package glass.relay.bridge.goals

/**
 * The parts of a review an emptiness may be asked about.
 */
enum class LoopReviewSection {
    Wins,
    Floors,
    Verdicts,
    Coaching,
    Noticed,
    Growth,
    Proposals;

    /** Whether a section has anything beneath its title. */
    fun isEmpty(r: LoopReview): Boolean = when (this) {
        Wins -> r.wins.isEmpty()
        Floors -> r.floors.isEmpty()
        Verdicts -> r.verdicts.isEmpty()
        // Coaching and Growth are single optional values, so empty means absent.
        Coaching -> r.coaching == null
        Noticed -> r.noticed.isEmpty()
        Growth -> r.growth == null
        Proposals -> r.proposals.isEmpty()
    }
}
